package com.quaravex.nitro.tutorial;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonArray;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.templates.carousel.RenderableCarousel;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Managing Tutorial Views in App.
 */
public class TutorialManager {

    /**
     * Created eagerly when the class loads. The constructor reads the config asset and registers
     * on the event bus, so NitroApplication and its settings manager must already be available.
     */
    private static TutorialManager sInstance = new TutorialManager();

    private static final String VIEW_TAG_CATEGORY_BUTTON_CAROUSEL = "categoryButtonCarousel";
    private List<Object> mConfig;

    private TutorialManager() {
        mConfig = Utils.toList((JsonArray)Utils.readAssetFile(NitroApplication.getInstance().getSettingsManager().getTutorialConfigFile(), true));
        Utils.registerForEventBus(this);
    }

    /**
     * Calling any static method initializes the class, which creates sInstance and registers it
     * for events.
     */
    public static void init() {
    }

    /**
     * get instance for the current tutorial manager.
     *
     * @return TutorialManager instance
     */
    public static TutorialManager getInstance() {
        return sInstance;
    }

    /**
     * Get Application context.
     *
     * @return Application context
     */
    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * show tutorials views if this is first time to show the tutorial,
     * save UI views that require tutorial coordinates
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showTutorial(RecyclerViewIdleEvent recyclerViewIdleEvent) {
        // Checks if the tutorial mode is enabled
        if (!NitroApplication.getInstance().getSettingsManager().isTutorialEnabled()) {
            return;
        }

        // A null event, or one with no renderables, is ignored.
        if (recyclerViewIdleEvent != null && recyclerViewIdleEvent.getRenderables() != null && !recyclerViewIdleEvent.getRenderables().isEmpty()) {
            boolean displayTutorial = NitroApplication.getInstance().getApplicationManager().shouldShowTutorial();
            if (!displayTutorial) {
                return;
            }

            // This map keeps each view tag to at most one element per event, even when several
            // renderables share a tag.
            HashMap<String,HashMap<String, Object>> id2ElementMap = new HashMap<>(); //tutorial elements already found, keyed by view tag
            ArrayList<HashMap<String, Object>> tutorialElements = new ArrayList<>();

            for (Renderable renderable : recyclerViewIdleEvent.getRenderables()) {
                // Verify if categories from carousel need to be displayed
                String viewTag = renderable.getViewTag();
                // The second tag tracks a carousel's category button separately from the
                // carousel's own tag.
                String categoryButtonViewTag=null;

                if (renderable instanceof RenderableCarousel && ((RenderableCarousel) renderable).getButtonClickUrl() != null && renderable.getViewTag() != null) {
                    categoryButtonViewTag = VIEW_TAG_CATEGORY_BUTTON_CAROUSEL;
                }

                // isTutorialShownBefore(null) is false, and no null key is ever stored. So when
                // categoryButtonViewTag is null, only the first clause can skip, and filtering is left to the
                // inner loop.
                if ((viewTag == null && categoryButtonViewTag == null) || (isTutorialShownBefore(viewTag) && isTutorialShownBefore(categoryButtonViewTag)) || (id2ElementMap.get(viewTag) != null && id2ElementMap.get(categoryButtonViewTag) != null))
                    continue;

                for (HashMap<String, Object> element : (List<HashMap<String, Object>>)(List<?>)mConfig) {

                    // This equals call needs every config entry it reaches to have a non-null
                    // "viewTag". The branch below tolerates a missing one through String.valueOf.
                    if (!isTutorialShownBefore(viewTag) && id2ElementMap.get(viewTag) == null && element.get("viewTag").equals(viewTag)) {
                        setViewPositionForTutorial((View)renderable, viewTag, element, id2ElementMap, tutorialElements);
                        // With a second tag, the scan continues so the category button entry can
                        // also be matched.
                        if (categoryButtonViewTag == null) {
                            break;
                        }
                    } else if (!isTutorialShownBefore(categoryButtonViewTag) && id2ElementMap.get(categoryButtonViewTag) == null && String.valueOf(element.get("viewTag")).equals(categoryButtonViewTag) && element.get("viewTagPath") != null) {
                        View foundChildView = renderable.getViewByViewTagPath((String)element.get("viewTagPath"));
                        if (foundChildView == null) {
                            // Falls back to the whole carousel when the child path finds nothing.
                            foundChildView = (View)renderable;
                        }
                        setViewPositionForTutorial(foundChildView, categoryButtonViewTag, element, id2ElementMap, tutorialElements);
                    }

                }
            }
            if (tutorialElements.size()!= 0) {
                LoggerManager.debug("tutorialElements size:%s", tutorialElements.size());
                // The event is handled by onShowTutorialEventReceived below, on the main thread.
                EventBus.getDefault().post(new TutorialEvent(tutorialElements));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTutorialEventReceived(TutorialEvent event) {
        UiUtils.showTutorialDialog(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnableTutorialEventReceived(EnableTutorialEvent event) {
        UiUtils.setEnableTutorial(event.isEnabled());
    }

    /**
     * set view position for tutorial process.
     *
     * @param view             Tutorial UI view to display the tutorial over
     * @param key              view tag of the tutorial
     * @param element          tutorial params
     * @param id2ElementMap    found tutorial elements keyed by view tag
     * @param tutorialElements found tutorial elements
     */
    private void setViewPositionForTutorial(View view, String key, HashMap<String, Object> element, HashMap<String, HashMap<String, Object>> id2ElementMap, List<HashMap<String, Object>> tutorialElements) {
        // The element is the config map itself, so positions written here persist in mConfig. They
        // are overwritten on the next match.
        element.put("xPosition", UiUtils.getCenterPositionOfView(view, view.getContext()).x);
        element.put("yPosition", UiUtils.getCenterPositionOfView(view, view.getContext()).y);
        // The back buffer count fills the format placeholder in this tutorial's text.
        if (view instanceof RenderableCarousel && "infiniteViewCarousel".equals(key)) {
            element.put("extraParam", ((RenderableCarousel) view).getBackBufferCount());
        }
        id2ElementMap.put(key, element);
        tutorialElements.add(element);
    }

    /**
     * save tutorialId that passed and show to the users.
     *
     * @param tutorialId view tag of the displayed tutorial
     */
    public void saveTutorialIdIsDisplayed(String tutorialId) {
        // The view tag itself is the settings key, so it shares SettingsManager's key space.
        SettingsManager.storeValue(tutorialId, true);
    }

    /**
     * check current tutorialId if it was passed and displayed before to the user.
     *
     * @param tutorialId current viewTag Id
     * @return true if current tutorial was displayed before.
     */
    private boolean isTutorialShownBefore(final String tutorialId) {
        if (tutorialId == null)
            return false;

        final Boolean shownBefore = (Boolean) SettingsManager.fetchValue(tutorialId);
        // A missing value counts as not shown.
        return shownBefore == null ? Boolean.FALSE : shownBefore;
    }

    /**
     * get Resource Id for String name value, Resource type maybe (drawable, color, raw , dimensions...)
     *
     * @param context      current activity context
     * @param name         tag name of the String
     * @param resourceType type of resource for example: (drawable , color ...)
     * @return tag value found in the related resources
     */
    public static int getResourceIdByName(Context context, String name, String resourceType) {
        // Returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, resourceType, context.getPackageName());
    }

    /**
     * get Drawable Resource Id for String name value
     *
     * @param context current activity context
     * @param name    tag name for drawable type resource
     * @return tag value found in the drawable type resource file
     */
    public static int getDrawableResourceIdByStringName(Context context, String name) {
        return getResourceIdByName(context, name, "drawable");
    }

    /**
     * get String resource by  String name value
     *
     * @param context current activity context
     * @param name    tag name for string type resource
     * @return tag value found in the String type resource file
     */
    public static int getStringResourceByName(Context context, String name) {
        return getResourceIdByName(context, name, "string");
    }

    @Override
    protected void finalize() throws Throwable {
        // sInstance keeps this object reachable while the class is loaded, so this does not run
        // during normal use.
        Utils.unRegisterForEventBus(this);
        super.finalize();
    }

}
