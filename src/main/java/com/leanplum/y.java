/*
 * Start callback that stores the result on Leanplum.j, passes j to Leanplum.a.a().a, and calls
 * Leanplum.c() only on success.
 */
package com.leanplum;

import com.leanplum.callbacks.StartCallback;

final class y extends StartCallback {
  y(x owner) {
    
  }

  @Override
  public final void onResponse(final boolean success) {

    if (Leanplum.j != null) {
      Leanplum.j.setSuccess(success);
      Leanplum.a.a().a(Leanplum.j);
    }

    if (success) {
      Leanplum.c();
    }

  }
}
