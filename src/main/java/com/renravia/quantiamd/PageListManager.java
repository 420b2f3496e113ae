/*
 * Fetches the page list resource on a shared download thread pool and parses its XML into titled
 * groups of page items. It keeps the latest groups together with the time they were loaded. The
 * updating flag keeps update to at most one fetch at a time, and cancelUpdate stops the stored
 * request and clears that flag. A response identical to the previous one is not parsed again; a
 * new one replaces the whole group list and is reported to the registered listener. Readers poll
 * getPageGroups and getLastPageGroupTime, and getAvailablePages flattens the groups into
 * title-to-URL pairs.
 */
package com.renravia.quantiamd;

import com.renravia.network.CompleteDownloadRequest;
import com.renravia.network.DownloadManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PageListManager {
	private final String LOGKEY = "PageListManager";
	private final String PAGE_LIST_RESOURCE = "/pageList";

	/**
	 * Text of the last response that was parsed, used to skip reparsing unchanged data.
	 */
	private String lastStringPageListResponse = null;
	private ArrayList<PageGroup> pageGroups = null;
	/**
	 * Time of the last successful parse in milliseconds; zero until then.
	 */
	private long lastPageGroupTime = 0;
	private OnPageListLoadListener pageLoadListener = null;
	private CompleteDownloadRequest updateRequest = null;
	/**
	 * True from update until the request ends, fails or is cancelled; it blocks overlapping
	 * fetches.
	 */
	private boolean updating = false;

	public void SetOnPageLoadListener(OnPageListLoadListener pageLoadListener) {
		this.pageLoadListener = pageLoadListener;
	}

	public ArrayList<PageGroup> getPageGroups() {
		return pageGroups;
	}

	public long getLastPageGroupTime() {
		return lastPageGroupTime;
	}
	
	/**
	 * Clears updating even when no request has been stored yet, so a later update can start a
	 * fresh fetch.
	 */
	public void cancelUpdate()
	{
		synchronized (this) {
			if (updateRequest != null) {
				updateRequest.cancel();
				updateRequest = null;
			}
			updating = false;
		}
	}

	/**
	 * Returns a hash of page items from the page groups with the items' titles
	 * as the hash keys and their urls as the hash values.
	 */
	public synchronized Hashtable<String, String> getAvailablePages() {	
		// Later titles overwrite earlier ones, so a duplicate title keeps the URL of the last such
		// item; the table is empty when no groups are loaded.
		Hashtable<String, String> result = new Hashtable<String, String>();

		if (pageGroups != null) {
			for (PageGroup pageGroup : pageGroups) {
				for (PageItem pageItem: pageGroup.pageItems) {
					result.put(pageItem.getTitle(), pageItem.getUrl());
				}
			}
		}
		return result;
	}
	
	public synchronized void update() {
		// While an update is under way, this call does nothing.
		if (!updating) {
		    updating = true;
		    final PageListManager thisObj = this;
			
		    // The request is built on a pool thread, so update returns at once.
		    DownloadManager.threadPool().execute(new Runnable() {
                public void run() {
                    CompleteDownloadRequest request = new CompleteDownloadRequest(PAGE_LIST_RESOURCE,
                            new CompleteDownloadRequest.CompleteDownloadRequestHandler() {

                                public void receiveCompleteData(byte[] data) {
                                    try {
                                        // Every Java platform must support UTF-8, so the catch
                                        // below is not expected to run.
                                        String pageListResponse = new String(data, "UTF-8");
                                        // If the page hasn't changed, don't reload it
                                        if (!pageListResponse.equals(lastStringPageListResponse)) {
                                            lastStringPageListResponse = pageListResponse;
                                            parseDocument(data);
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                    // The in-flight state is cleared only after parsing, so update
                                    // calls made during parsing still do nothing.
                                    synchronized (thisObj) {
                                        updateRequest = null;
                                        updating = false;
                                    }
                                }

                                // A failed fetch leaves the current groups in place and only
                                // clears the in-flight state.
                                public void receiveError(String errorMessage) {
                                    synchronized (thisObj) {
                                        updateRequest = null;
                                        updating = false;
                                    }
                                }
                            });
                    // A request that has already ended, or was cancelled, is not kept.
                    synchronized (thisObj) {
                        if (updating) {
                            updateRequest = request;
                        }
                    }
                }
		    });
		}
	}
	
	private void loadList(Document document) {
		ArrayList<PageGroup> groups = new ArrayList<PageGroup>();
		// getElementsByTagName returns Group elements at any depth, in document order.
		NodeList groupNodes = document.getElementsByTagName("Group");
		
		for (int i = 0; i < groupNodes.getLength(); i++) {
			Node groupNode = groupNodes.item(i);
			PageGroup group = loadGroup(groupNode);
			// A group without a title is skipped.
			if (group != null) {
				groups.add(group);
			}
		}

		// We're done, throw away the old list and set this one
		this.pageGroups = groups;
		// PageList compares this time against its own last reload time to decide whether to
		// rebuild.
		this.lastPageGroupTime = (new Date()).getTime();

		// Send off an update
		if (pageLoadListener != null) {
			// The listener runs on the thread that called receiveCompleteData.
			pageLoadListener.PageListLoad(this.pageGroups);
		}
	}

	/**
	 * Returns null for a non-element node or a Group with no title attribute; a titled group with
	 * no valid pages is still returned, with an empty array.
	 */
	private PageGroup loadGroup(Node groupNode) {
		PageGroup result = null;

		if (groupNode instanceof Element) {
			ArrayList<PageItem> pageItems = new ArrayList<PageItem>();
			NamedNodeMap attributes = groupNode.getAttributes();
			Node titleNode = attributes.getNamedItem("title");
			if (titleNode != null) {
				String title = titleNode.getNodeValue();
				Node priorityNode = attributes.getNamedItem("priority");
				PageGroupPriority priority = PageGroupPriority.NORMAL;
				// Only the exact value high raises the priority; any other value or letter case
				// stays NORMAL.
				if (priorityNode != null && "high".equals(priorityNode.getNodeValue())) {
					priority = PageGroupPriority.HIGH;
				}

				// Page elements are found at any depth below this group.
				NodeList pages = ((Element) groupNode).getElementsByTagName("Page");

				for (int i = 0; i < pages.getLength(); i++) {
					Node pageNode = pages.item(i);
					NamedNodeMap pageAttributes = pageNode.getAttributes();
					Node pageUrlNode = pageAttributes.getNamedItem("url");
					Node pageTitleNode = pageAttributes.getNamedItem("title");
					// Pages missing either the title or the url attribute are dropped.
					if (pageTitleNode != null && pageUrlNode != null) {
						String pageTitle = pageTitleNode.getNodeValue();
						// A literal backslash-n in the title becomes a real line break, so a title
						// can span two lines.
						pageTitle = pageTitle.replace("\\n", "\n");
						String pageUrl = pageUrlNode.getNodeValue();
						String imageUrl = null;
						
						Node iconNode = pageAttributes.getNamedItem("icon");
						if (iconNode != null && iconNode.getNodeValue().length() > 0) {
							imageUrl = iconNode.getNodeValue();
							// Example: icon a.png becomes /q-qcp/a.png, while /img/a.png is kept
							// as it is; an empty icon attribute leaves the image null.
							if (!imageUrl.startsWith("/")) {
								imageUrl = "/q-qcp/" + imageUrl;
							}
						}

						pageItems.add(new PageItem(pageTitle, pageUrl, imageUrl));
					}
				}
				result = new PageGroup(title, pageItems.toArray(new PageItem[pageItems.size()]), priority);
			}
		}
		return result;
	}

    /**
     * Parse failures are printed and leave the groups, the time and the listener untouched.
     */
    private void parseDocument(byte[] data) throws FactoryConfigurationError {
        DocumentBuilderFactory dbf;
        try {
            dbf = DocumentBuilderFactory.newInstance();

            DocumentBuilder db = dbf.newDocumentBuilder();
            // Never resolve external entities
            db.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty input source makes each external entity resolve to nothing instead
                    // of being fetched.
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = db.parse(new ByteArrayInputStream(data));

            loadList(doc);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public enum PageGroupPriority {
		/**
		 * The parser only ever assigns NORMAL and HIGH.
		 */
		NORMAL, HIGH, TOOLS
	}

	/**
	 * PageList implements this and posts a display call when notified.
	 */
	public interface OnPageListLoadListener {
		public void PageListLoad(ArrayList<PageGroup> pageGroups);
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing manager.
	 */
	public class PageItem {
		private String title;
		private String url;
		private String image;

		public PageItem(String title, String url, String image) {
			this.title = title;
			this.url = url;
			this.image = image;
		}

		public String getTitle() {
			return this.title;
		}

		public String getUrl() {
			return this.url;
		}
		
		public String getImage() {
			return this.image;
		}
	}

	public class PageGroup {
		private PageGroupPriority priority = PageGroupPriority.NORMAL;
		private String title;
		private PageItem[] pageItems;

		public PageGroup(String title, PageItem[] pageItems,
				PageGroupPriority priority) {
			this.title = title;
			this.pageItems = pageItems;
			this.priority = priority;
		}

		public String getTitle() {
			return title;
		}

		public PageItem[] getPageItems() {
			return pageItems;
		}

		public PageGroupPriority getPriority() {
			return priority;
		}
	}
}
