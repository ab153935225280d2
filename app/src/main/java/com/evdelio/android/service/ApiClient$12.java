package com.evdelio.android.service;

import com.evdelio.android.core.entities.xml.Station;

import java.util.ArrayList;

/**
 * Station response handler that renames the matching cached station before passing a station on to
 * the caller's listener.
 */
class ApiClient$12 implements ApiClient.ResponseListener<Station> {
   String stationId;
   String stationName;
   ApiClient.ResponseListener listener;
   ApiClient this$0;

   ApiClient$12(ApiClient client, String stationId, String stationName, ApiClient.ResponseListener listener) {
      this.this$0 = client;
      this.stationId = stationId;
      this.stationName = stationName;
      this.listener = listener;
   }

   @Override
   public void onFailure2(String message, int code) {
      if (this.listener != null) {
         this.listener.onFailure2(message, code);
      }

   }

   @Override
   public void onSuccess(Station station) {
      // Rename the first cached station with the matching id and report that one
      ArrayList<Station> stations = ApiClient.getService(this.this$0).state.bands.Stations;
      int size = stations.size();
      int i = 0;
      while (i < size) {
         Station candidate = stations.get(i);
         i++;
         // Ids compare case-insensitively. If nothing matches, the station from the response is
         // reported unchanged.
         if (candidate.Id.equalsIgnoreCase(this.stationId)) {
            candidate.Name = this.stationName;
            // The cached instance replaces the response object, so the listener sees the renamed
            // entry held in state.
            station = candidate;
            break;
         }
      }

      if (this.listener != null) {
         this.listener.onSuccess(station);
      }

   }
}
