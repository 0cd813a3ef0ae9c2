/*
 * Receives broadcasts and reads each intent's action without acting on it.
 */
package com.melnoro.taojie.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TTBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        intent.getAction();
    }
}
