/*
 * Carries a map of article data as an event; the map is stored by reference, not copied, and the
 * no-argument constructor leaves it null.
 */
package com.quaravex.nitro.event;

import java.util.HashMap;

public class ArticleStateUpdateEvent {

    private HashMap<String, Object> articleMap;

    public ArticleStateUpdateEvent() {
    }

    public ArticleStateUpdateEvent(HashMap<String, Object> articleMap) {
        this.articleMap = articleMap;
    }

    public HashMap<String, Object> getArticleMap() {
        return articleMap;
    }

    public void setArticleMap(HashMap<String, Object> articleMap) {
        this.articleMap = articleMap;
    }
}
