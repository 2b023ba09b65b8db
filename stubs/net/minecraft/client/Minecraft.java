// Stand-in for Minecraft's client (not the real code): only what this mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

// The client's state: player, level, open screen, options and the (non-drawing) render helpers. The host sets
// player, level and gameMode, and the resource manager the client reads its assets from.
public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private Entity cameraEntity;
    private ResourceManager resourceManager;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Builds a client on the first call, while Minecraft only returns the one made at startup.
        if (instance == null) new Minecraft();
        return instance;
    }

    // Builds the entity and block entity renderers from the registered providers (the game does this on resource reload).
    public void createRenderers() {
        entityRenderDispatcher.createRenderers(new EntityRendererProvider.Context(entityRenderDispatcher, itemRenderer, blockRenderer,
                itemInHandRenderer, resourceManager, entityModels, modelManager, font));
        blockEntityRenderDispatcher.createRenderers(new BlockEntityRendererProvider.Context(blockEntityRenderDispatcher, blockRenderer,
                itemRenderer, entityRenderDispatcher, entityModels, font));
    }

    public void setScreen(Screen screen) {
        // A null screen just closes the current one here; Minecraft opens the title screen when
        // there is no level, or the death screen when the player is dying.
        if (screen != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
            if (event.isCanceled()) return;
            screen = event.getNewScreen();
        }
        if (this.screen != null && screen != this.screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void tick() {
        Entity camera = getCameraEntity();
        if (camera != null && level != null) {
            // Sets the camera up once per tick with partialTick fixed at 1; Minecraft does this
            // every rendered frame with that frame's partial tick.
            gameRenderer.getMainCamera().setup(level, camera, !options.getCameraType().isFirstPerson(), options.getCameraType().isMirrored(), 1.0F);
            entityRenderDispatcher.prepare(level, gameRenderer.getMainCamera(), hitResult instanceof EntityHitResult hit ? hit.getEntity() : null);
        }
        if (screen != null) screen.tick();
        soundManager.tick(isPaused());
    }

    public boolean isPaused() {
        // Any pausing screen pauses here; Minecraft pauses only in a single-player game that is
        // not open to LAN.
        return screen != null && screen.isPauseScreen();
    }

    public boolean isWindowActive() {
        // Always true here, whereas Minecraft reports whether the game window has focus.
        return true;
    }

    public Window getWindow() {
        return window;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }
}
