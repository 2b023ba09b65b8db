// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.misc;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

// A lazily fetched link; Receiver and Sender are the two ends of a two-way link.
public class AutoCache<T> {
    protected T cached;
    protected Supplier<T> fetch;
    protected boolean dirty = true;

    public T get() {
        if ((dirty || cached == null) && fetch != null) {
            set(fetch.get());
            dirty = false;
        }
        return cached;
    }

    protected void set(T value) {
        cached = value;
    }

    public T getCached() {
        return cached;
    }

    public void ifCached(Consumer<T> action) {
        if (cached != null)
            action.accept(cached);
    }

    public void setFetch(Supplier<T> fetch) {
        this.fetch = fetch;
        this.dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clear() {
        cached = null;
        dirty = true;
    }

    public static class Receiver<A, B> extends AutoCache<B> {
        public A controller;
        private final Function<B, Sender<B, A>> senderOf;

        public Receiver(A controller, Function<B, Sender<B, A>> senderOf) {
            this.controller = controller;
            this.senderOf = senderOf;
        }

        @Override
        protected void set(B value) {
            if (cached != null && cached != value) {
                Sender<B, A> old = senderOf.apply(cached);
                if (old != null && old.receiver == this)
                    old.unlink();
            }
            cached = value;
            Sender<B, A> sender = value == null ? null : senderOf.apply(value);
            if (sender != null) {
                if (sender.receiver != null && sender.receiver != this)
                    sender.receiver.clear();
                sender.receiver = this;
                sender.cached = controller;
            }
        }

        public void markDirtyTwoWays() {
            if (cached != null) {
                Sender<B, A> sender = senderOf.apply(cached);
                if (sender != null && sender.receiver == this)
                    sender.unlink();
            }
            dirty = true;
        }

        public void clearTwoWays() {
            markDirtyTwoWays();
            cached = null;
        }
    }

    public static class Sender<A, B> extends AutoCache<B> {
        protected Receiver<B, A> receiver;

        void unlink() {
            receiver = null;
            cached = null;
        }

        public void clearTwoWays() {
            if (receiver != null)
                receiver.clear();
            unlink();
        }
    }
}
