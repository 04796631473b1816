// Stand-in for com.google.firebase.appinvite.FirebaseAppInvite: the link's invitation_id parameter.
package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseAppInvite {
    private final String invitationId;

    private FirebaseAppInvite(String invitationId) {
        this.invitationId = invitationId;
    }

    /** Null when the link has no invitation_id query parameter. */
    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
        String id = data == null || data.getLink() == null ? null : data.getLink().getQueryParameter("invitation_id");
        return id == null ? null : new FirebaseAppInvite(id);
    }

    public String getInvitationId() {
        return invitationId;
    }
}
