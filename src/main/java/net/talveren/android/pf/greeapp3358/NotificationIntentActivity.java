/*
 * Declares no members, so all behavior comes from NotificationIntentActivityBase.
 */
package net.talveren.android.pf.greeapp3358;

import net.galrinia.greepachi.NotificationIntentActivityBase;

public class NotificationIntentActivity extends NotificationIntentActivityBase {

}
