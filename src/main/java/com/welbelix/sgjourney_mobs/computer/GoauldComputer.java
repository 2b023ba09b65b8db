/*
 * Implements and registers the Goa'uld Computer block. Device is a ComputerCraft advanced computer
 * block entity that also owns the display state: pixels, mode and revision. Menu is the container
 * that streams that state to its viewer. Device attaches itself to its ServerComputer as a
 * component, and setup's API factory looks that component up to create a ComputerDisplay, so only
 * computers hosted by a Device get `display`. Each server-side Menu checks the revision on every
 * fifth broadcastChanges call and sends a Frame through ComputerPackets when it has moved. The
 * static registry fields stay null until register's handlers run.
 */
package com.welbelix.sgjourney_mobs.computer;

import dan200.computercraft.api.component.ComputerComponent;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import dan200.computercraft.shared.computer.blocks.ComputerBlock;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.platform.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The Advanced Computer-based Goa'uld Computer: an ordinary CC Advanced
    computer (80×36 colour terminal, touch input, full Lua + peripherals),
    extended with a 256×256 true-colour display and `display_touch` events. */
public final class GoauldComputer {
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sgjourney_mobs", path);
    }

    /** Links a computer to the Goa'uld Computer block that hosts it. */
    private static final ComputerComponent<Device> DISPLAY_DEVICE = ComputerComponent.create(
            "sgjourney_mobs", "goauld_display");



    /**
     * The Device instance's monitor guards pixels, revision and display, which ComputerDisplay,
     * Menu and moveDisplayTo all share.
     */
    public static final class Device extends dan200.computercraft.shared.computer.blocks.ComputerBlockEntity {
        public Device(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
            // Uses the DEVICE type, which the block-entity registry handler assigns.
            super(DEVICE, pos, state, dan200.computercraft.shared.computer.core.ComputerFamily.ADVANCED);
        }

        @Override
        protected dan200.computercraft.shared.computer.core.ServerComputer createComputer(int instanceId) {
            return new dan200.computercraft.shared.computer.core.ServerComputer(
                (net.minecraft.server.level.ServerLevel) getLevel(), getBlockPos(),
                dan200.computercraft.shared.computer.core.ServerComputer.properties(
                        instanceId, dan200.computercraft.shared.computer.core.ComputerFamily.ADVANCED)
                    .label(getLabel())
                    .terminalSize(new dan200.computercraft.shared.computer.core.TerminalSize(80, 36))
                    .storageCapacity(storageCapacity)
                    // Lets the display API factory find this block.
                    .addComponent(DISPLAY_DEVICE, this));
        }

        @Override
        public net.minecraft.network.chat.Component getName() {
            return net.minecraft.network.chat.Component.translatableWithFallback(
                "block.sgjourney_mobs.goauld_computer", "Goa'uld Computer");
        }

        @Override
        public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
            // Server-side construction, so this menu holds the real device and can stream frames.
            return new Menu(id, inventory, this);
        }

        /**
         * 256 * 256 gives a buffer of 65536 pixels.
         */
        public static final int WIDTH = 256, HEIGHT = 256;

        /** RGB pixels, row-major, 0xRRGGBB. */
        final int[] pixels = new int[WIDTH * HEIGHT];
        /** Bumped when a new frame should go out; the menu streams frames while this moves. */
        int revision;
        /** Display drawing (true) or terminal (false). */
        boolean display;

        /** Display APIs follow this block's CC computer (move-stable). */
        final java.util.List<ComputerDisplay> displayApis = new java.util.concurrent.CopyOnWriteArrayList<>();

        /**
         * Carries the picture, mode and revision over to target, then rebinds every display API so
         * later draws land on target. The lock order is this first, then target.
         */
        public void moveDisplayTo(Device target) {
            // Copy the drawing under both locks, then rebind the display APIs.
            synchronized (this) {
                synchronized (target) {
                    // All 65536 pixels are copied. For the revision, a source at 7 and a target at
                    // 3 leave the target at 8.
                    System.arraycopy(pixels, 0, target.pixels, 0, pixels.length);
                    target.display = display;
                    // Going past both the carried-over and the target's own revision means menus on
                    // the target see a change and stream the copied frame.
                    target.revision = Math.max(revision, target.revision) + 1;
                }
            }
            // The loop runs over a snapshot because each moveTo removes its API from this very
            // list.
            for (ComputerDisplay api : java.util.List.copyOf(displayApis)) api.moveTo(target);
        }
    }

    /** The menu streams full 256×256 frames straight at the viewing player. */
    public static final class Menu extends ComputerMenuWithoutInventory {
        /**
         * Null on the client side, where broadcastChanges stops early.
         */
        final Device device;
        final net.minecraft.world.entity.player.Player viewer;
        /**
         * -1 differs from a fresh device's revision of 0, so the first check after opening sends
         * the current frame.
         */
        int lastRevision = -1;
        /**
         * Counts broadcastChanges calls; used only for the every-fifth-call throttle.
         */
        int ticks;

        public Menu(int id, net.minecraft.world.entity.player.Inventory inventory,
                RegistryFriendlyByteBuf data) {
            // Client-side construction decodes the computer data from the open-menu buffer, and
            // device stays null.
            super(MENU, id, inventory,
                dan200.computercraft.shared.network.container.ComputerContainerData.STREAM_CODEC.decode(data));
            this.device = null;
            this.viewer = inventory.player;
        }

        public Menu(int id, net.minecraft.world.entity.player.Inventory inventory, Device device) {
            // device::isUsable decides whether the menu stays open, and createServerComputer
            // supplies the computer behind it.
            super(MENU, id, inventory, device::isUsable, device.createServerComputer());
            this.device = device;
            this.viewer = inventory.player;
        }

        @Override
        public void broadcastChanges() {
            super.broadcastChanges();
            if (device == null) return;
            // ~4 fps frame stream; only when something actually drew.
            if (++ticks % 5 != 0 || !(viewer instanceof net.minecraft.server.level.ServerPlayer sp)) return;
            // Packing under the device lock means the frame reflects a state between whole drawing
            // calls; a fillRect is never half applied.
            synchronized (device) {
                if (lastRevision != device.revision) {
                    lastRevision = device.revision;
                    ComputerPackets.send(sp, containerId, device.display, device.pixels);
                }
            }
        }
    }

    /**
     * Both stay null until register's handlers assign them.
     */
    public static BlockEntityType<Device> DEVICE;
    public static MenuType<Menu> MENU;

    public static ComputerBlock<Device> BLOCK;

    /**
     * Must run for any computer to get `display`. The factory returns null for computers without
     * the component, so no API is created for them.
     */
    public static void setup() {
        // Computers linked to a Goa'uld Computer get the `display` API.
        dan200.computercraft.api.ComputerCraftAPI.registerAPIFactory(computer -> {
            var device = computer.getComponent(DISPLAY_DEVICE);
            return device == null ? null : new ComputerDisplay(device);
        });
    }

    public static void capabilities(RegisterCapabilitiesEvent e) {
        // Exposes ComputerCraft's peripheral for the block entity; the side argument is ignored.
        e.registerBlockEntity(PeripheralCapability.get(), DEVICE,
            (be, side) -> be.peripheral());
    }

    public static void creative(BuildCreativeModeTabContentsEvent e) {
        // The block is listed only in the functional blocks tab.
        if (e.getTabKey() == net.minecraft.world.item.CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            e.accept(BLOCK);
        }
    }

    public static void register(RegisterEvent e) {
        e.register(Registries.BLOCK, h -> {
            // DEVICE is still null while the block is built, so the RegistryEntry reads the field
            // on each get() instead of capturing it.
            BLOCK = new ComputerBlock<>(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .strength(3.5f), new RegistryEntry<BlockEntityType<Device>>() {
                    public ResourceLocation id() { return GoauldComputer.id("goauld_computer"); }
                    @Override public BlockEntityType<Device> get() { return DEVICE; }
                });
            h.register(id("goauld_computer"), BLOCK);
        });
        e.register(Registries.ITEM, h -> {
            // Uses the BLOCK assigned by the block handler above.
            h.register(id("goauld_computer"), new net.minecraft.world.item.BlockItem(BLOCK,
                    new net.minecraft.world.item.Item.Properties()) {
                @Override
                public net.minecraft.network.chat.Component getName(net.minecraft.world.item.ItemStack stack) {
                    return net.minecraft.network.chat.Component.translatableWithFallback(
                        "block.sgjourney_mobs.goauld_computer", "Goa'uld Computer");
                }

                @Override
                public void appendHoverText(net.minecraft.world.item.ItemStack stack,
                        Item.TooltipContext context,
                        java.util.List<net.minecraft.network.chat.Component> tooltip,
                        net.minecraft.world.item.TooltipFlag flag) {
                    tooltip.add(net.minecraft.network.chat.Component
                        .literal("Advanced Lua computer \u2022 80 \u00d7 36 colour terminal")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
                    tooltip.add(net.minecraft.network.chat.Component
                        .literal("256 \u00d7 256 true-colour Display \u2022 Touch input")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
                    tooltip.add(net.minecraft.network.chat.Component
                        .literal("Supports CC:Tweaked peripherals, modems and redstone.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
                    tooltip.add(net.minecraft.network.chat.Component.literal("Craft at a Goa'uld Crafting Table.")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                }
            });
        });
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            // Passing null means no data-fixer type is attached to this block entity type.
            DEVICE = BlockEntityType.Builder.of(Device::new, BLOCK).build(null);
            h.register(id("goauld_computer"), DEVICE);
        });
        e.register(Registries.MENU, h -> {
            // On the client the buffer-taking Menu constructor builds the menu from the server's
            // open-menu data.
            MENU = net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(Menu::new);
            h.register(id("goauld_computer"), MENU);
        });
    }
}
