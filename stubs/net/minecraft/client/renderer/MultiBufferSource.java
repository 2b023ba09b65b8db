// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType renderType);

    // One vertex-counting builder per render type until endBatch; nothing is drawn.
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Asking again for a started type gives back its builder, where the game flushes first
            // for types that cannot merge geometry.
            return startedBuilders.computeIfAbsent(renderType,
                    type -> new BufferBuilder(sharedBuffer, type.mode(), type.format()));
        }

        public void endBatch() {
            startedBuilders.clear();
        }

        public void endBatch(RenderType renderType) {
            startedBuilders.remove(renderType);
        }
    }
}
