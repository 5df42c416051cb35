/*
 * Plays one scripted session against the local backend: login, entering the game, a confirmed
 * payment, the age tip and a confirmed exit. It prints what the game hears instead of asserting
 * anything.
 */
package com.lorvetor.sdk.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Process;

import com.lorvetor.sdk.api.PayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The start: a game session, the user answering the channel's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame extends GameHost {

    @Test
    public void play() throws Exception {
        System.out.println("login: " + login("player1"));
        mPlugin.onEnterGame(role());
        PayInfo payInfo = new PayInfo();
        // The charge dialog shows the amount, orderId and productId taken from this JSON.
        payInfo.setServerPayData("{\"amount\":\"6\",\"orderId\":\"order-1\",\"productId\":\"p6\"}");
        payInfo.setProductName("60钻石");
        mPlugin.pay(mActivity, payInfo);
        // The channel's paid flag is still false, so confirming the charge makes the game hear a
        // pay failure.
        answer(YES);
        mPlugin.onGameEvent(1, new Bundle());
        // The tip arrives only after a backend round trip on a worker thread, so the test polls
        // for it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        System.out.println("age tip: " + shadowOf(answer(YES)).getMessage());
        mPlugin.exit(mActivity, role(), mExitListener);
        answer(YES);
        // Following the other tests, mHeard should hold the login, the unpaid charge failure and
        // exit, and the process should be recorded as killed.
        System.out.println("game heard: " + mHeard + "; process killed: " + ShadowProcess.wasKilled(Process.myPid()));
    }
}
