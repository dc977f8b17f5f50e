/*
 * Loads the OPDS feed named by the "OPDS URL" setting once, through the lazily made shared
 * instance. It turns each feed entry into a Document. The download runs through
 * AsynchronousDownloader, so the list stays empty until the callback runs on the main thread. The
 * callback then replaces the list and posts OPDSChangedNotification so that listeners can read
 * documents() again.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

/**
 * Loads the OPDS feed that the settings name, keeps a Document for each entry and posts
 * OPDSChangedNotification after the load.
 */
public class DocumentManager {
    public static final String OPDSChangedNotification = "OPDSChangedNotification";

    private static DocumentManager sharedManager;

    private ArrayList<Document> documents = new ArrayList<>();

    /**
     * The first call creates the instance and starts its one load. Later calls return the same
     * instance without reloading.
     */
    public static DocumentManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new DocumentManager();
            sharedManager.load();
        }
        return sharedManager;
    }

    public ArrayList<Document> documents() {
        return documents;
    }

    private void load() {
        URL url = URLUtils.URLWithString(PPConfig.config().stringForKey("OPDS URL"));
        // A missing or unparsable URL only logs, leaving an empty list and posting no
        // notification.
        if (url == null) {
            PPLog.Log("DocumentManager: no OPDS feed in the settings");
            return;
        }
        new AsynchronousDownloader(new URLRequest(url), (response, data, error) -> {
            // The error is checked first, because response can be null when the request failed.
            // Any status other than 200 counts as a failure.
            if (error != null || response.statusCode() != 200) {
                PPLog.Log("DocumentManager: the OPDS feed could not be loaded (%s)", error != null ? error : response.statusCode());
                return;
            }
            XMLDOMParser dom = new XMLDOMParser(data);
            ArrayList<String> ids = dom.stringsFromXPath("/feed/entry/id");
            // A null result from the parser is taken to mean the body is not XML. The list then
            // stays as it was.
            if (ids == null) {
                PPLog.Log("DocumentManager: the OPDS feed is not XML");
                return;
            }
            ArrayList<Document> loaded = new ArrayList<>();
            // XPath positions start at 1, so for three ids this queries entry[1] through entry[3].
            for (int i = 1; i <= ids.size(); i++) {
                String entry = "/feed/entry[" + i + "]/category";
                // An entry is marked as needing authorisation when any of its categories has a
                // scheme starting with the product id prefix.
                loaded.add(new Document(dom.categoriesFromQuery(entry),
                        dom.stringFromQuery(entry + "[starts-with(@scheme, 'http://schema.pugpig.com/productid/')]") != null));
            }
            // The whole list is swapped at once, so readers never see a half-built list.
            documents = loaded;
            PPLog.Log("DocumentManager: %d editions in the OPDS feed", loaded.size());
            NotificationCenter.postNotification(OPDSChangedNotification, this, null);
        });
    }
}
