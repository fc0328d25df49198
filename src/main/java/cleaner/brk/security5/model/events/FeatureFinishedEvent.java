package cleaner.brk.security5.model.events;

/**
 * Carries a feature type together with whether the feature's page was left by the back key. Both
 * fields stay mutable.
 */
public class FeatureFinishedEvent {

    public boolean backPressed;

    public int featureType;

    public FeatureFinishedEvent(boolean backPressed , int featureType){
        this.backPressed = backPressed;
        this.featureType = featureType;
    }
}
