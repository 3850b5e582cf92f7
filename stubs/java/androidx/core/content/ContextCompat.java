// Stand-in for androidx.core's ContextCompat, with only the members the app calls.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ContextCompat {
  public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

  private ContextCompat() {}

  /**
   * Passes the flags straight to the context without checking them, unlike androidx's
   * ContextCompat, which throws IllegalArgumentException unless exactly one of RECEIVER_EXPORTED
   * and RECEIVER_NOT_EXPORTED is given.
   */
  public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return context.registerReceiver(receiver, filter, flags);
  }
}
