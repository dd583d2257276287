// Stand-in for the Helpshift SDK's Faq: a question with its id and category tags.
package com.helpshift.support;

import java.util.List;

public class Faq {

    private final String id;
    private final List<String> categoryTags;

    public Faq(String id, List<String> categoryTags) {
        this.id = id;
        this.categoryTags = categoryTags;
    }

    public String getId() {
        return id;
    }

    public List<String> getCategoryTags() {
        return categoryTags;
    }
}
