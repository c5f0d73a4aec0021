package app.db;

import android.text.method.LinkMovementMethod;

/**
 * Movement method that makes the links in commentary text clickable. getInstance() is
 * LinkMovementMethod's own, one instance shared by every row.
 */
public class LinkMovementHelper extends LinkMovementMethod {
}
