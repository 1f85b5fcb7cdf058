/*
 * Started service that passes the slot id from a SlotOpened intent to
 * RemoteDataProgram.onSlotOpened. Intents with another action or without the SlotId extra do
 * nothing, and START_NOT_STICKY keeps Android from restarting the service after it is killed.
 */
package tv.privotia.android.core.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tv.privotia.android.core.data.program.RemoteDataProgram;

public class SlotOpenedService extends Service {
  public static final String SLOT_OPENED = "SlotOpened";
  public static final String SLOT_ID = "SlotId";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String slotId = intent.getStringExtra(SLOT_ID);
    if (SLOT_OPENED.equals(intent.getAction()) && slotId != null) {
      RemoteDataProgram.getInstance().onSlotOpened(slotId);
    }

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
