package com.quaravex.nitro.tutorial;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tutorial elements placed over the visible views, ready to be shown.
 */
public class TutorialEvent {

    private final ArrayList<HashMap<String, Object>> tutorialsToShow;

    public TutorialEvent(ArrayList<HashMap<String, Object>> tutorialElements) {
        this.tutorialsToShow = tutorialElements;
    }

    public ArrayList<HashMap<String, Object>> getTutorialsToShow() {
        return tutorialsToShow;
    }
}
