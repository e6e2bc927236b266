/*
 * Callbacks CamSocket uses to report connection and disconnection.
 */
package com.velrotec.androidvms.main;

interface CamSocketDelegate {
  void camSocketConnected();
  void camSocketDisconnected();
}
