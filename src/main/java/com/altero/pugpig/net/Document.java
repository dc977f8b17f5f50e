package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * One edition of the OPDS feed: its categories (scheme to terms), among them the product id of
 * each store.
 */
public class Document {
    private final Dictionary categories;
    private final boolean requiresAuthorisation;

    public Document(Dictionary categories, boolean requiresAuthorisation) {
        this.categories = categories;
        this.requiresAuthorisation = requiresAuthorisation;
    }

    /** The term of the category whose scheme is the authoriser's key, or null. */
    public String productIdForAuthoriser(Authorisation authoriser) {
        ArrayList<?> terms = (ArrayList<?>) categories.objectForKey(authoriser.key());
        return terms != null && !terms.isEmpty() ? (String) terms.get(0) : null;
    }

    /** True for an edition that is sold (it has a store's product id), false for a free one. */
    public boolean requiresAuthorisation() {
        return requiresAuthorisation;
    }
}
