/*
 * Keeps a bounded first-in, first-out buffer of pending Log entries, holding at most the newest
 * 100. Adding past that limit drops the oldest entry. LogScheduler reads a copy with getAll and,
 * once the backend accepts those entries, removes them with removeAll. Entries added during a send
 * stay queued.
 */
package fr.solmedex.common.lm.service;

import fr.solmedex.common.lm.model.Log;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * A singleton bean, so LicenseService and LogScheduler share this one buffer.
 */
@Component
public class LogQueue extends AbstractQueue<Log> {

    private final int MAX_LENGTH = 100;
    private final LinkedList<Log> elements = new LinkedList<Log>();

    @Override
    public Iterator<Log> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public boolean offer(Log log) {
        // AbstractQueue.add throws IllegalStateException when offer returns false, so add(null)
        // throws rather than being ignored.
        if(log == null) {
           return false; 
        }
        elements.add(log);
        //if max reached, delete first element
        if(elements.size() > MAX_LENGTH) {
            // The 101st entry evicts the oldest, so the size never goes above 100.
            poll();
        }
        return true;
    }

    public List<Log> getAll() {
        // A copy, so callers can read the list while new entries are added.
        return elements.stream().collect(Collectors.toList());
    }

    public void removeAll(List<Log> logs) {
        
        // Matches by equals, removing the entries that were sent and leaving any added since.
        elements.removeAll(logs);
        
    }

    @Override
    public Log poll() {
        Log t;
        Iterator<Log> iter = elements.iterator();
        t = iter.hasNext() ? iter.next() : null;
        if (t != null) {
            iter.remove();
        }
        return t;
    }

    @Override
    public Log peek() {
        return elements.peekFirst();
    }

}
