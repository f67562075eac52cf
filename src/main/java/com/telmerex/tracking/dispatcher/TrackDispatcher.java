/*
 * Records visits per presentation: for a known visitor on a page with a positive id, it stores one
 * page visit and one component visit for each link info of that page, each with value 1 and under
 * the presentation's last time frame. One dispatcher exists per presentation id and is shared
 * across threads; it holds only that id, so calls share no other state.
 */
package com.telmerex.tracking.dispatcher;

import com.telmerex.broker.StorageException;
import com.telmerex.personalization.TrackingKeys;
import com.telmerex.storage.ComponentVisit;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageVisit;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TimeFrame;
import com.telmerex.storage.dao.ComponentVisitDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.dao.PageVisitDAO;
import com.telmerex.storage.dao.TimeFrameDAO;
import com.telmerex.user.User;
import com.telmerex.web.Page;
import com.telmerex.web.Presentation;
import com.telmerex.web.context.Context;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the visits of the visitors of a presentation: a visit of the page of the request and of each component
 * presented on it, counted in the presentation's current time frame. Tracking keys are stored by
 * {@link TrackingKeys#executeUpdate()}.
 */
public final class TrackDispatcher {

    private static final Logger LOG = LoggerFactory.getLogger(TrackDispatcher.class);

    /**
     * computeIfAbsent lets the map create at most one dispatcher per presentation id, even under
     * concurrent first calls.
     */
    private static final Map<Integer, TrackDispatcher> DISPATCHERS = new ConcurrentHashMap<>();

    private final int presentationId;

    private TrackDispatcher(int presentationId) {
        this.presentationId = presentationId;
    }

    public static TrackDispatcher getInstance(Presentation presentation) {
        return DISPATCHERS.computeIfAbsent(presentation.getPresentationId(), TrackDispatcher::new);
    }

    public void track(Page page) {
        track(page.getContext(), page.getUser(), new TrackingKeys(page));
    }

    public void track(Context context, User user, TrackingKeys trackingKeys) {
        // Without a visitor nothing is recorded, and no time frame is looked up or created.
        if (user == null) {
            return;
        }
        try {
            // Looked up before the page check, so a call without a page can still create a time
            // frame.
            int timeFrameId = getTimeFrame().getTimeFrameId();
            if (context != null && context.getPageId() > 0) {
                PageVisit pageVisit = new PageVisit();
                pageVisit.setTimeFrameId(timeFrameId);
                pageVisit.setUserId(user.getId());
                pageVisit.setPageId(context.getPageId());
                ((PageVisitDAO) StorageManagerFactory.getDAO(presentationId, StorageTypeMapping.PAGE_VISIT)).update(pageVisit, 1);
                // Link infos are read per publication and page; a component listed in two of them
                // gets two updates.
                for (LinkInfo linkInfo : ((LinkInfoDAO) StorageManagerFactory.getDAO(presentationId, StorageTypeMapping.LINK_INFO))
                        .findByPage(context.getPublicationId(), context.getPageId())) {
                    ComponentVisit componentVisit = new ComponentVisit();
                    componentVisit.setTimeFrameId(timeFrameId);
                    componentVisit.setUserId(user.getId());
                    componentVisit.setComponentId(linkInfo.getComponentId());
                    ((ComponentVisitDAO) StorageManagerFactory.getDAO(presentationId, StorageTypeMapping.COMPONENT_VISIT)).update(componentVisit, 1);
                }
            }
        } catch (StorageException e) {
            // A storage failure ends the recording: visits stored before it stay, and the caller
            // sees no exception.
            LOG.error("Unable to record the visit of " + user, e);
        }
    }

    /**
     * @return the presentation's last time frame, or a new one from now when it has none
     */
    private TimeFrame getTimeFrame() throws StorageException {
        // The last frame is used as found, whatever its start date; a new one starting now is
        // created and stored only when the presentation has none.
        TimeFrameDAO timeFrames = (TimeFrameDAO) StorageManagerFactory.getDAO(presentationId, StorageTypeMapping.TIMEFRAME);
        TimeFrame timeFrame = timeFrames.findLastByPresentationId(presentationId);
        if (timeFrame == null) {
            timeFrame = new TimeFrame();
            timeFrame.setPresentationId(presentationId);
            timeFrame.setStartDate(new Date());
            timeFrame = timeFrames.create(timeFrame);
        }
        return timeFrame;
    }
}
