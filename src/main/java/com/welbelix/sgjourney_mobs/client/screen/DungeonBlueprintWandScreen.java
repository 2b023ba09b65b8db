/*
 * Shows a two-tab tablet. Save stores the region between two corner positions on the server under
 * a typed structure id, and Place browses a flat list of known structure ids as folders, then asks
 * the server to start a placement preview. Switching tabs nulls the widget fields and rebuilds
 * everything through init, and only the active tab's widgets exist. The static lastFolder and
 * lastStructureId prefill the boxes for later openings. The browser recomputes folder and file
 * rows from the id list by prefix on each refresh and pages them four at a time through scroll.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.network.ServerboundRequestDungeonBlueprintPreviewPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundSaveDungeonBlueprintPacket;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class DungeonBlueprintWandScreen extends Screen {
    /**
     * Number of visible browser rows, which is also the page size for Previous and Next.
     */
    private static final int ROWS = 4;
    /**
     * Static, so it outlives each screen instance. Each save sets it to the saved id's folder
     * part, which then prefills the id box.
     */
    private static String lastStructureId = "sgjourney_mobs:dungeon_director/";
    private static String lastFolder = "sgjourney_mobs:dungeon_director/";

    /**
     * The two corner positions; first also anchors the placement preview request.
     */
    private final BlockPos first;
    private final BlockPos second;
    /**
     * Gates saving and picks the initial tab.
     */
    private final boolean selectionComplete;
    /**
     * The browser lists from this copy, and the Place button is enabled only for a selection found
     * in it.
     */
    private final List<String> structures;
    private final List<Button> rowButtons = new ArrayList<>();

    private Tab tab = Tab.SAVE;
    private EditBox structureIdBox;
    private EditBox folderBox;
    private Button saveButton;
    private Button overwriteButton;
    private Button placeButton;
    private Button previousButton;
    private Button nextButton;
    private boolean overwrite;
    /**
     * Index of the first visible entry. It starts at 0 and moves by ROWS, or is clamped to a page
     * start, so it stays a multiple of ROWS.
     */
    private int scroll;
    /**
     * Full id of the chosen file entry, or null; it is cleared whenever the folder text changes.
     */
    private String selected;

    public DungeonBlueprintWandScreen(BlockPos first, BlockPos second, boolean selectionComplete, List<String> structures) {
        super(Component.literal("Dungeon Blueprint Tablet"));
        this.first = first;
        this.second = second;
        this.selectionComplete = selectionComplete;
        this.structures = List.copyOf(structures);
        this.tab = selectionComplete ? Tab.SAVE : Tab.PLACE;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    protected void init() {
        int centerX = width / 2;
        // Centres the 232-tall panel, with at least 1 pixel of top margin; height 240 gives top 4.
        int top = Math.max(1, (height - 232) / 2);

        addRenderableWidget(Button.builder(Component.literal("Save Selection"), button -> switchTab(Tab.SAVE))
                .bounds(centerX - 166, top + 24, 162, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Browse & Place"), button -> switchTab(Tab.PLACE))
                .bounds(centerX + 4, top + 24, 162, 20).build());

        if (tab == Tab.SAVE) {
            initSave(centerX, top);
        } else {
            initPlace(centerX, top);
        }
        addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose())
                .bounds(centerX - 72, top + 208, 144, 20).build());
    }

    private void initSave(int centerX, int top) {
        // When init runs again with the box still set, the typed text is carried over; otherwise
        // the remembered prefix is used.
        String typedId = structureIdBox == null ? lastStructureId : structureIdBox.getValue();
        structureIdBox = new EditBox(font, centerX - 150, top + 112, 300, 20, Component.literal("Structure ID"));
        structureIdBox.setMaxLength(200);
        structureIdBox.setValue(typedId);
        // Revalidates on every edit, so the Save button tracks the typed id.
        structureIdBox.setResponder(value -> updateSaveButton());
        addRenderableWidget(structureIdBox);

        // The overwrite flag lives on the instance, so it survives tab switches within one
        // opening.
        overwriteButton = addRenderableWidget(Button.builder(overwriteLabel(), button -> {
            overwrite = !overwrite;
            overwriteButton.setMessage(overwriteLabel());
        }).bounds(centerX - 150, top + 142, 145, 20).build());

        saveButton = addRenderableWidget(Button.builder(Component.literal("Save .nbt"), button -> save())
                .bounds(centerX + 5, top + 142, 145, 20).build());

        // Focuses the id box with the cursor at the end, so typing continues after the prefilled
        // prefix.
        structureIdBox.setFocused(true);
        structureIdBox.setCursorPosition(structureIdBox.getValue().length());
        setInitialFocus(structureIdBox);
        updateSaveButton();
    }

    private void initPlace(int centerX, int top) {
        String typedFolder = folderBox == null ? lastFolder : folderBox.getValue();
        folderBox = new EditBox(font, centerX - 150, top + 54, 300, 20, Component.literal("Structure folder"));
        folderBox.setMaxLength(200);
        folderBox.setValue(typedFolder);
        // A new folder makes the old page and selection meaningless, so both reset before the rows
        // refresh.
        folderBox.setResponder(value -> {
            scroll = 0;
            selected = null;
            updateRows();
        });
        addRenderableWidget(folderBox);

        rowButtons.clear();
        // A fixed set of ROWS buttons 16 pixels apart; updateRows fills, shows or hides them.
        for (int row = 0; row < ROWS; row++) {
            int rowIndex = row;
            Button button = addRenderableWidget(Button.builder(Component.empty(), ignored -> selectRow(rowIndex))
                    .bounds(centerX - 150, top + 92 + row * 16, 300, 15).build());
            rowButtons.add(button);
        }
        // Previous and Next only move scroll; updateRows clamps any overshoot.
        previousButton = addRenderableWidget(Button.builder(Component.literal("Previous"), button -> { scroll = Math.max(0, scroll - ROWS); updateRows(); })
                .bounds(centerX - 150, top + 184, 92, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Parent Folder"), button -> parentFolder())
                .bounds(centerX - 52, top + 184, 104, 20).build());
        nextButton = addRenderableWidget(Button.builder(Component.literal("Next"), button -> { scroll += ROWS; updateRows(); })
                .bounds(centerX + 58, top + 184, 92, 20).build());
        placeButton = addRenderableWidget(Button.builder(Component.literal("Enter Placement Mode"), button -> beginPlacement())
                .bounds(centerX - 150, top + 160, 300, 20).build());
        // Called last because updateRows sets the Previous, Next and Place buttons, which must
        // already exist.
        updateRows();
    }

    private void switchTab(Tab requested) {
        if (tab == requested) return;
        // The folder is stored before the box is dropped; the typed structure id is not stored, so
        // Save reopens with lastStructureId.
        if (folderBox != null) lastFolder = normalizedFolder();
        tab = requested;
        rowButtons.clear();
        structureIdBox = null;
        folderBox = null;
        saveButton = null;
        overwriteButton = null;
        placeButton = null;
        // Clears every widget and rebuilds for the new tab. initSave and initPlace see null boxes
        // and fall back to the static values.
        clearWidgets();
        init();
    }

    private List<BrowserEntry> browserEntries() {
        // With folder "sgjourney_mobs:a/" and ids a/b/x, a/y and a/b/z, the remainders give one
        // directory "[ b/ ]" with id "sgjourney_mobs:a/b/" and one file "y.nbt". The set drops
        // duplicate directories, and an id equal to the folder gives a blank remainder and is
        // skipped.
        String folder = normalizedFolder();
        LinkedHashSet<String> directories = new LinkedHashSet<>();
        List<BrowserEntry> files = new ArrayList<>();
        for (String id : structures) {
            if (!id.startsWith(folder)) continue;
            String remainder = id.substring(folder.length());
            int slash = remainder.indexOf('/');
            if (slash >= 0) {
                directories.add(remainder.substring(0, slash + 1));
            } else if (!remainder.isBlank()) {
                files.add(new BrowserEntry(remainder + ".nbt", id, false));
            }
        }
        List<BrowserEntry> result = new ArrayList<>(directories.size() + files.size());
        // Directories come first, in sorted order; files follow in list order.
        directories.stream().sorted().forEach(name -> result.add(new BrowserEntry("[ " + name + " ]", folder + name, true)));
        result.addAll(files);
        return result;
    }

    private void updateRows() {
        // Only the Place tab has rows, so this returns on the Save tab.
        if (rowButtons.isEmpty()) return;
        List<BrowserEntry> entries = browserEntries();
        // Clamps scroll to the last page start after the list shrinks: 9 entries at scroll 12 give
        // (8 / 4) * 4 = 8, and 0 entries give (-1 / 4) * 4 = 0 because integer division truncates.
        if (scroll >= entries.size() && scroll > 0) scroll = Math.max(0, ((entries.size() - 1) / ROWS) * ROWS);
        for (int row = 0; row < ROWS; row++) {
            int index = scroll + row;
            Button button = rowButtons.get(row);
            if (index < entries.size()) {
                BrowserEntry entry = entries.get(index);
                button.setMessage(Component.literal((entry.id().equals(selected) ? "▶ " : "  ") + entry.label()));
                button.active = true;
                button.visible = true;
            } else {
                button.setMessage(Component.empty());
                button.active = false;
                button.visible = false;
            }
        }
        previousButton.active = scroll > 0;
        nextButton.active = scroll + ROWS < entries.size();
        // Placement needs a selection that is an actual structure id, never a folder.
        placeButton.active = selected != null && structures.contains(selected);
    }

    private void selectRow(int row) {
        // Entries are recomputed with the current scroll, so the clicked row maps to what is on
        // screen.
        List<BrowserEntry> entries = browserEntries();
        int index = scroll + row;
        if (index >= entries.size()) return;
        BrowserEntry entry = entries.get(index);
        if (entry.folder()) {
            // Setting the folder text fires the responder from initPlace, which resets scroll and
            // selection and refreshes the rows.
            folderBox.setValue(entry.id());
        } else {
            selected = entry.id();
            updateRows();
        }
    }

    private void parentFolder() {
        // "sgjourney_mobs:a/b/" becomes "sgjourney_mobs:a/", and "sgjourney_mobs:a/" becomes
        // "sgjourney_mobs:" because no slash follows the colon. At the namespace root the value
        // stays the same.
        String folder = normalizedFolder();
        if (folder.endsWith("/")) folder = folder.substring(0, folder.length() - 1);
        int slash = folder.lastIndexOf('/');
        int colon = folder.indexOf(':');
        folder = slash > colon ? folder.substring(0, slash + 1) : folder.substring(0, colon + 1);
        folderBox.setValue(folder);
    }

    private String normalizedFolder() {
        // "dungeons" becomes "sgjourney_mobs:dungeons/". A trailing colon is left alone, so a bare
        // namespace root stays valid.
        String value = folderBox == null ? lastFolder : folderBox.getValue().trim();
        if (!value.contains(":")) value = "sgjourney_mobs:" + value;
        if (!value.endsWith("/") && !value.endsWith(":")) value += "/";
        return value;
    }

    private void beginPlacement() {
        if (selected == null) return;
        // Stores the folder so the next opening starts there, then sends the selected id with the
        // first corner and closes.
        lastFolder = normalizedFolder();
        PacketDistributor.sendToServer(new ServerboundRequestDungeonBlueprintPreviewPacket(selected, first));
        minecraft.setScreen(null);
    }

    private Component overwriteLabel() {
        return Component.literal("Overwrite existing: " + (overwrite ? "ON" : "OFF"));
    }

    private void updateSaveButton() {
        // The null check covers the Place tab, where no Save button exists.
        if (saveButton != null) saveButton.active = selectionComplete && isValidStructureId(normalizedInput());
    }

    private String normalizedInput() {
        // " vault/boss.nbt " becomes "sgjourney_mobs:vault/boss"; an empty box becomes
        // "sgjourney_mobs:", which fails validation because its path is blank.
        String value = structureIdBox == null ? "" : structureIdBox.getValue().trim();
        if (value.endsWith(".nbt")) value = value.substring(0, value.length() - 4);
        if (!value.contains(":")) value = "sgjourney_mobs:" + value;
        return value;
    }

    private static boolean isValidStructureId(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        // Rejects unparsable ids and folder-like paths, so "sgjourney_mobs:vault/" and
        // "sgjourney_mobs:/x" are refused.
        return id != null && !id.getPath().isBlank() && !id.getPath().startsWith("/") && !id.getPath().endsWith("/");
    }

    private void save() {
        String id = normalizedInput();
        // Checked again because Enter can reach save without a button click.
        if (!selectionComplete || !isValidStructureId(id)) return;
        int finalSlash = id.lastIndexOf('/');
        // Remembers the folder part: "sgjourney_mobs:vault/boss" stores "sgjourney_mobs:vault/",
        // and "sgjourney_mobs:boss" stores "sgjourney_mobs:".
        lastStructureId = finalSlash >= 0 ? id.substring(0, finalSlash + 1) : id.substring(0, id.indexOf(':') + 1);
        PacketDistributor.sendToServer(new ServerboundSaveDungeonBlueprintPacket(id, overwrite));
        onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Enter runs the active tab's action only when its button is enabled; otherwise the key
        // falls through to the text boxes.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (tab == Tab.SAVE && saveButton != null && saveButton.active) {
                save();
                return true;
            }
            if (tab == Tab.PLACE && placeButton != null && placeButton.active) {
                beginPlacement();
                return true;
            }
        }
        // A box that can take input swallows every key, so typing never triggers other shortcuts.
        // Only one of the two boxes exists at a time.
        if (structureIdBox != null && (structureIdBox.keyPressed(keyCode, scanCode, modifiers) || structureIdBox.canConsumeInput())) return true;
        if (folderBox != null && (folderBox.keyPressed(keyCode, scanCode, modifiers) || folderBox.canConsumeInput())) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters go to whichever tab's box exists.
        if (structureIdBox != null && structureIdBox.charTyped(codePoint, modifiers)) return true;
        if (folderBox != null && folderBox.charTyped(codePoint, modifiers)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        int top = Math.max(1, (height - 232) / 2);
        graphics.fill(centerX - 174, top, centerX + 174, top + 232, 0xF0182028);
        graphics.drawCenteredString(font, title, centerX, top + 8, 0xFFFFD04A);
        if (tab == Tab.SAVE) {
            if (selectionComplete) {
                // The sizes count blocks inclusively, so corners (0,64,0) and (9,70,4) give 10 x 7
                // x 5.
                int sizeX = Math.abs(second.getX() - first.getX()) + 1;
                int sizeY = Math.abs(second.getY() - first.getY()) + 1;
                int sizeZ = Math.abs(second.getZ() - first.getZ()) + 1;
                graphics.drawString(font, "Position 1: " + format(first), centerX - 150, top + 58, 0xFFFFCC66, false);
                graphics.drawString(font, "Position 2: " + format(second), centerX - 150, top + 72, 0xFF66D9FF, false);
                graphics.drawString(font, "Size: " + sizeX + " x " + sizeY + " x " + sizeZ, centerX - 150, top + 86, 0xFFFFFFFF, false);
            } else {
                graphics.drawString(font, "Select Position 1 and Position 2 before saving.", centerX - 150, top + 72, 0xFFFF5555, false);
            }
            graphics.drawString(font, "Structure ID (.nbt is added automatically):", centerX - 150, top + 101, 0xFFB8C4CC, false);
        } else {
            graphics.drawString(font, "Folder (namespace:path/):", centerX - 150, top + 45, 0xFFB8C4CC, false);
            graphics.drawString(font, "Placement preview begins directly in front of you.", centerX - 150, top + 78, 0xFFFFCC66, false);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private static String format(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    private enum Tab { SAVE, PLACE }
    /**
     * label is the displayed text; id is a full structure id or, for folders, the folder prefix to
     * open.
     */
    private record BrowserEntry(String label, String id, boolean folder) { }
}
