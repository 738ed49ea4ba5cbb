package com.quaravex.nitro.templates;

/**
 * Posted on the event bus when the logo or home button of a screen's action bar is tapped on a
 * screen without a back button. The tab navigation then selects its home tab.
 */
public class ActionBarLogoClickEvent {
}
