// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class SGJourneyRenderTypes {
    public static RenderType shield(ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }
}
