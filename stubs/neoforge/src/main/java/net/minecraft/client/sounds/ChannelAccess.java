// Stand-in for the game's ChannelAccess: hands out channels and runs each channel's work on the sound executor.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    final Library library;
    final Executor executor;

    public ChannelAccess(Library library, Executor executor) {
        this.library = library;
        this.executor = executor;
    }

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        return CompletableFuture.supplyAsync(() -> {
            Channel channel = library.acquireChannel(pool);
            if (channel == null) return null;
            ChannelHandle handle = new ChannelHandle(channel);
            channels.add(handle);
            return handle;
        }, executor);
    }

    /** Releases the handles whose channel has stopped playing. */
    public void scheduleTick() {
        executor.execute(() -> {
            synchronized (channels) {
                // Unlike the game's ChannelAccess, whose tick also calls updateStream on each
                // channel to refill streaming buffers, this stub only releases and drops the
                // stopped channels.
                channels.removeIf(handle -> {
                    if (handle.channel != null && !handle.channel.stopped()) return false;
                    handle.release();
                    return true;
                });
            }
        });
    }

    public void clear() {
        synchronized (channels) {
            channels.forEach(ChannelHandle::release);
            channels.clear();
        }
    }

    public class ChannelHandle {
        @Nullable
        Channel channel;
        private boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() { return stopped; }

        public void execute(Consumer<Channel> action) {
            executor.execute(() -> {
                if (channel != null) action.accept(channel);
            });
        }

        public void release() {
            stopped = true;
            if (channel != null) library.releaseChannel(Objects.requireNonNull(channel));
            channel = null;
        }
    }
}
