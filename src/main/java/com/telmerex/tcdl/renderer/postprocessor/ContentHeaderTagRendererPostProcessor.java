package com.telmerex.tcdl.renderer.postprocessor;

import com.telmerex.personalization.CustomerCharacteristics;
import com.telmerex.personalization.TrackingKeys;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tracking.dispatcher.TrackDispatcher;
import com.telmerex.user.User;
import com.telmerex.web.Admin;
import com.telmerex.web.Presentation;
import com.telmerex.web.context.Context;

/**
 * Performs the tracking actions for the user and web context found in the transform context.
 */
public class ContentHeaderTagRendererPostProcessor implements TagRendererPostProcessor
{
    @Override
    public void execute(TransformContext context)
    {
        // The casts assume these properties hold a User and a Context. A value of another type
        // throws ClassCastException.
        User user = (User)context.getProperty("user", null);
        Context webContext = (Context)context.getProperty("webContext", null);
        // Tracking needs both the user and the web context. If either property is missing or null,
        // the method does nothing and throws nothing.
        if (user != null && webContext != null)
        {
            // Create Customer Entity
            CustomerCharacteristics customerCharacteristics = new CustomerCharacteristics(user);

            // Create Tracking Keys Entity
            TrackingKeys trackingKeys = new TrackingKeys(user);

            // Get the Presentation reference
            Presentation presentation = Admin.getInstance().getPresentation(webContext.getSiteIdentifier());

            // Get the Tracking Dispatcher reference
            TrackDispatcher trackDispatcher = TrackDispatcher.getInstance(presentation);

            // Send Customer Characteristics
            customerCharacteristics.executeUpdate();
            // Send Tracking Keys
            trackingKeys.executeUpdate();
            // Send Session Tracking Message
            trackDispatcher.track(webContext, user, trackingKeys);
        }
    }
}
