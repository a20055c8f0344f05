/*
 * Runs one of seven deferred actions picked by kind, and uses arg as a flag, a timeout slot, a
 * scroll offset, a device index, a port id or a page direction. Each kind casts target to its own
 * type, so the kind and target given to the constructor must match, or run throws a
 * ClassCastException.
 */
package unnamed;

import android.view.View;
import android.widget.ScrollView;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    public DispatchRunnable2(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int arg = this.arg;
        Object target = this.target;
        switch (kind) {
            case 0: {
                AnnotationController controller = (AnnotationController)((ScoreOverlayView)target).scoreActivity;
                controller.dismissPopup();
                // The rail is moved to its current center only when pendingFlag is set and arg is
                // 0, and that clears the flag. Every other case calls positionRail instead.
                if (controller.pendingFlag && arg == 0) {
                    controller.pendingFlag = false;
                    View rail = controller.railView;
                    if (rail != null) {
                        float railX = rail.getX();
                        // The center is the position plus half the size. For example, x 100 and
                        // width 40 give centerX 120.
                        float centerX = (float)(rail.getWidth() / 2f) + railX;
                        float railY = rail.getY();
                        controller.moveRail(centerX, (float)(rail.getHeight() / 2f) + railY, false);
                    }
                } else controller.positionRail();
                return;
            }
            case 1: {
                PianoPairManager manager = (PianoPairManager)target;
                // Acts only if pendingSlot still equals arg, so a newer request cancels this
                // 30-second timeout message.
                if (manager.pendingSlot == arg) {
                    manager.clearSession();
                    manager.showMessage("30 秒没收到琴发来的音色。" + manager.tabletLabel
                            + "要和琴双向连接（直插琴的 USB TO HOST），琴上要开着发送 Program Change",
                            true);
                }
                return;
            }
            case 2: {
                ScrollView scrollView = (ScrollView)((KeyboardPanel)target).scrollView;
                // Scrolls vertically to arg pixels with x kept at 0.
                scrollView.scrollTo(0, arg);
                return;
            }
            case 3: {
                DeviceRegistry host = (DeviceRegistry)target;
                // Closes the device at index arg, then rescans so the registry's device list
                // reflects the closure.
                host.closeDevice(arg);
                host.scanDevices();
                return;
            }
            case 4: {
                ProgramSender sender = (ProgramSender)target;
                // findPort may return null when no port matches arg; in that case nothing is sent.
                LevelItem port = sender.findPort(arg);
                if (port != null) sender.sendBankMessages(sender.transpose, port);
                return;
            }
            case 5: {
                ScoreActivity activity = (ScoreActivity)target;
                // skipFade is true only while the page turns and is reset right afterwards, so
                // later page changes see it false again.
                activity.skipFade = true;
                // A positive arg moves forward one page; zero or a negative value moves back.
                if (arg > 0) activity.player.nextPage();
                else activity.player.previousPage();
                activity.skipFade = false;
                return;
            }
            // Any kind above 5 treats target as a ReorderScrollView and scrolls to item arg.
            default: ((ReorderScrollView)target).scrollToItem(arg);
        }
    }
}
