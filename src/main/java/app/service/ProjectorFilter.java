package app.service;

import com.teltetix.falcon.Falcon;

import app.config.FeatureFlags;
import app.filter.ItemFilter;

/**
 * Accepts projectors whose name matches the configured name, or every projector when no name is configured.
 */
public class ProjectorFilter implements ItemFilter
{

    /**
     * Check the projector name against the configured name, ignoring case.
     * @param projectorName the projector name.
     * @return true if no name is configured or the names are equal.
     */
    private boolean matchesName(String projectorName) {
        // An empty configured name accepts every projector; a null projector name would throw here
        // once a name is set.
        return FeatureFlags.getProjectorNameFilter().isEmpty() || projectorName.compareToIgnoreCase(FeatureFlags.getProjectorNameFilter()) == 0;
    }

    /**
     * Check if the ProjectorFilter accepts the specified Projector based on its name.
     * @param projector the projector to be evaluated by the filter.
     * @return true if the projector name matches the configured name
     */
    public boolean acceptProjector(Falcon.ProjectorInfo projector) {
        return matchesName(projector.getProjectorName());
    }

    @Override
    public boolean accept(Object object) {
        // The cast throws ClassCastException for anything that is not a ProjectorInfo.
        return acceptProjector((Falcon.ProjectorInfo) object);
    }
}
