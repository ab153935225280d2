/*
 * Lets a test hand a fixed list of events to a data layer listener. The count and the iteration
 * come from the list, while the superclass only gets an empty DataHolder to hold.
 */
package com.evdelio.android.wear;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;

import java.util.Iterator;
import java.util.List;

/**
 * A DataEventBuffer over a list of events, as the data layer host hands changed items to a
 * listener. The events are listed rather than read from a DataHolder: play-services' readers of
 * DataHolder rows make a protected call that Android allows and the JVM refuses. (Java, because
 * Kotlin won't subclass DataEventBuffer.)
 */
final class DataEvents extends DataEventBuffer {
    private final List<DataEvent> events;

    DataEvents(List<DataEvent> events) {
        super(DataHolder.empty(0));
        // The list is kept, not copied, so later changes to it show through getCount and iterator.
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
