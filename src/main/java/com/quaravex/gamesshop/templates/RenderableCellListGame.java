/*
 * List cell for a game that adds the article's current state to the bound data, so the cell's
 * template can show install or purchase status.
 */
package com.quaravex.gamesshop.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.Article;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.templates.RenderableCellConstraintLayout;

import java.util.HashMap;

public class RenderableCellListGame extends RenderableCellConstraintLayout {
  public RenderableCellListGame(Context context) {
    super(context);
    _init();
  }

  public RenderableCellListGame(Context context, AttributeSet attrs) {
    super(context, attrs);
    _init();
  }

  public RenderableCellListGame(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    _init();
  }

  private void _init() { }

  @Override
  public void setData(HashMap<String, Object> jsonObject) {
    // Copy of the article with its current state, exposed under "data"
    HashMap<String, Object> modifiedArticle = new HashMap<>(jsonObject);

    // The state is looked up from the original map before that map is changed.
    modifiedArticle.put(Article.STATE, Library.getStateManager().getArticleState(jsonObject));

    // The caller's map is modified in place to gain a "data" entry. Because the copy was made
    // first, the copy does not contain itself.
    jsonObject.put("data", modifiedArticle);
    super.setData(jsonObject);
  }
}
