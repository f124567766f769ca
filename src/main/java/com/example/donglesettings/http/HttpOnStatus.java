/*
 * Callback contract for a background request: a start, then an error message or a result string.
 */
package com.example.donglesettings.http;

public interface HttpOnStatus {
   void onStart();
   void onError(String message);
   void onResult(String result);
}
