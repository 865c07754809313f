/*
 * Checks that LogQueue peeks null when empty, holds at most a hundred logs by dropping the oldest,
 * and refuses a null offer with false.
 */
package fr.solmedex.common.lm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.solmedex.common.lm.model.Log;

import org.junit.jupiter.api.Test;

class LogQueueTest {

    @Test
    void keepsTheLastHundredLogs() {
        LogQueue queue = new LogQueue();
        assertNull(queue.peek());
        // The bound is inclusive, so 101 logs go in and log 0 is the one dropped.
        for (int i = 0; i <= 100; i++) {
            queue.add(Log.builder().message("log " + i).build());
        }

        assertEquals(100, queue.size());
        assertEquals("log 1", queue.peek().getMessage());
        assertFalse(queue.offer(null));
    }
}
