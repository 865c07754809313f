/*
 * Drives PinProviderFrame on a display. A worker thread calls getPin or selectActivity, start
 * returns once a thread named PinLock is waiting, and the test then clicks the frame's private
 * buttons on the event thread. It checks that only the frame's own buttons release the call, that
 * an interrupt cancels it, and that repeated activity prompts don't pile up listeners.
 */
package fr.solmedex.cps.providers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.solmedex.cps.CancelException;
import fr.solmedex.cps.CpsCard;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.CpsFactory;
import fr.solmedex.cps.model.CpsCardInfo;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The PIN frame, on a display (the build runs under xvfb-run), answered through its buttons.
 */
class PinProviderFrameTest {

    /** Runs the task in a thread of its own, given back once the frame waits for the user. */
    private static Thread start(FutureTask<?> task) throws Exception {
        Thread caller = new Thread(task);
        caller.start();
        // Polls every 20 ms with no time limit, so a frame that never waits hangs the test.
        while (Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("PinLock") && thread.getState() == Thread.State.WAITING)) {
            Thread.sleep(20);
        }
        return caller;
    }

    private static void click(PinProviderFrame frame, String button) throws Exception {
        // Reads the private button by field name and clicks it on the event thread, returning once
        // the click's handlers have run.
        SwingUtilities.invokeAndWait(() -> ((JButton) ReflectionTestUtils.getField(frame, button)).doClick());
    }

    @Test
    void framesAreBuiltWithActionsWithOrWithoutATray() {
        // Building both kinds of frame, with an action added and with a tray, must not throw.
        new PinProviderFrame().addAction("Configurer", () -> { });
        new PinProviderFrame(true).dispose();
    }

    @Test
    void getPinWaitsForItsOwnFrameAndAnInterruptCancels() throws Exception {
        PinProviderFrame frame = new PinProviderFrame();
        PinProviderFrame other = new PinProviderFrame();
        CpsFacade cps = CpsFactory.create(CpsCard.module(), frame);
        frame.registerCps(cps);
        try {
            FutureTask<char[]> pin = new FutureTask<>(frame::getPin);
            start(pin);
            // A cancel on another frame must not release this getPin, so the result is still
            // missing after a second.
            click(other, "cancelButton");
            assertThrows(TimeoutException.class, () -> pin.get(1, TimeUnit.SECONDS));

            // The PIN is typed on the event thread before OK releases the waiting call with it.
            SwingUtilities.invokeAndWait(() -> ((JPasswordField) ReflectionTestUtils.getField(frame, "pinPasswordField")).setText("1234"));
            click(frame, "okButton");
            assertArrayEquals("1234".toCharArray(), pin.get(5, TimeUnit.SECONDS));

            FutureTask<char[]> interrupted = new FutureTask<>(frame::getPin);
            // Interrupting the blocked caller makes getPin throw CancelException, which FutureTask
            // wraps in an ExecutionException.
            start(interrupted).interrupt();
            ExecutionException cancelled = assertThrows(ExecutionException.class, () -> interrupted.get(5, TimeUnit.SECONDS));
            assertInstanceOf(CancelException.class, cancelled.getCause());
        } finally {
            cps.close();
        }
    }

    @Test
    void selectActivityKeepsOneListenerOnTheActivities() throws Exception {
        PinProviderFrame frame = new PinProviderFrame();
        List<CpsCardInfo.CpsActivityPs> activities = List.of(CpsCardInfo.CpsActivityPs.builder().structRaisSoc("CABINET").build(),
                CpsCardInfo.CpsActivityPs.builder().structRaisSoc("CLINIQUE").build());
        JComboBox<?> structures = (JComboBox<?>) ReflectionTestUtils.getField(frame, "structureList");

        FutureTask<Integer> first = new FutureTask<>(() -> frame.selectActivity(activities));
        start(first);
        // Counted while the first prompt is open, as the baseline for the second.
        int listeners = structures.getItemListeners().length;
        click(frame, "okButton");
        // OK without a choice keeps the first activity, index 0.
        assertEquals(0, first.get(5, TimeUnit.SECONDS));

        FutureTask<Integer> second = new FutureTask<>(() -> frame.selectActivity(activities));
        start(second);
        SwingUtilities.invokeAndWait(() -> structures.setSelectedIndex(1));
        click(frame, "okButton");
        assertEquals(1, second.get(5, TimeUnit.SECONDS));
        // The second prompt leaves the listener count unchanged, so a call does not add one more
        // listener each time.
        assertEquals(listeners, structures.getItemListeners().length);
        frame.dispose();
    }
}
