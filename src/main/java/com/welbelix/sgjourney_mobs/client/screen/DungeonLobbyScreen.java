/*
 * Client screen for a dungeon controller: it lists dungeon templates and nearby players, lets the
 * user pick single or unending mode, a difficulty from 1 to 99 and an optional numeric seed, and
 * sends serverbound packets to invite, start, refresh or cancel. The constructor parses the
 * incoming "id|label" strings and seeds a mission log. init lays out every widget as fractions of
 * an aspect-preserving rectangle from calculateBounds. Every state change then runs through
 * updateRows, which clamps the scroll offsets and rewrites row labels, selection marks and active
 * flags. The artwork and text are registered as a renderable before the widgets, so they paint
 * underneath them.
 */
package com.welbelix.sgjourney_mobs.client.screen;

import com.welbelix.sgjourney_mobs.dungeon.DungeonDifficulty;
import com.welbelix.sgjourney_mobs.network.ServerboundCancelDungeonPartyPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundRefreshDungeonLobbyPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundSendDungeonInvitesPacket;
import com.welbelix.sgjourney_mobs.network.ServerboundStartDungeonPartyPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonLobbyScreen extends Screen {
    /**
     * Artwork stretched over the console rectangle; the two size constants are its pixel
     * dimensions, used both for the blit and for the aspect ratio.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("sgjourney_mobs",
            "textures/gui/dungeon_director.png");
    private static final int TEXTURE_WIDTH = 1484;
    private static final int TEXTURE_HEIGHT = 1060;
    /**
     * Header anchors are in source-texture pixels and are mapped to the screen through textureX
     * and textureY, so they stay on the artwork at any scale.
     */
    private static final int TOP_LEFT_HEADER_X = 406;
    private static final int TOP_RIGHT_HEADER_X = 1083;
    private static final int BOTTOM_LEFT_HEADER_X = 385;
    private static final int BOTTOM_RIGHT_HEADER_X = 1066;
    private static final int TOP_HEADER_Y = 87;
    private static final int BOTTOM_HEADER_Y = 520;
    /**
     * Number of visible rows in each list; the scroll offsets are clamped so that a window of this
     * many entries always fits.
     */
    private static final int ROWS = 5;
    private static final int GOLD = 0xFFFFD477;
    private static final int PALE_GOLD = 0xFFE9D2A0;
    private static final int GREEN = 0xFF7FD65A;
    private static final int MUTED = 0xFF8D8371;

    private final BlockPos controller;
    /**
     * Entries are "id|label" strings; idPart and labelPart split at the first '|', and a string
     * without one serves as both id and label.
     */
    private final List<String> dungeons;
    /**
     * Entries that parse to null (no '|' or an empty id) are dropped, so indexes here can differ
     * from the raw list the server sent.
     */
    private final List<PlayerEntry> players;
    /**
     * True when the server reported a non-blank run status; it disables launching, dungeon rows
     * and mode toggles, and makes CANCEL send a cancel packet.
     */
    private final boolean activeRun;
    /**
     * Holds player ids; insertion order is kept for the packet list and repeat clicks cannot add
     * duplicates.
     */
    private final Set<String> selectedPlayers = new LinkedHashSet<>();
    private final List<DirectorButton> dungeonRows = new ArrayList<>();
    private final List<DirectorButton> playerRows = new ArrayList<>();
    /**
     * addLog keeps this at most 12 entries, trimming the oldest; the constructor adds its opening
     * lines directly.
     */
    private final List<String> log = new ArrayList<>();

    private EditBox seed;
    private int dungeonScroll;
    private int playerScroll;
    /**
     * Absolute index into dungeons, not a row number; -1 means nothing is chosen.
     */
    private int selectedDungeon = -1;
    private boolean endless;
    private boolean increasing;
    private DirectorButton modeToggle;
    private DirectorButton progressionToggle;
    /**
     * Kept within 1 to 99; changeDifficulty wraps at both ends and typed values outside that range
     * are ignored.
     */
    private int difficulty = 1;
    private int guiLeft;
    private int guiTop;
    private int guiWidth;
    private int guiHeight;
    /**
     * The difficulty row rectangle, stored so mouseScrolled can hit-test it.
     */
    private int difficultyX;
    private int difficultyY;
    private int difficultyWidth;
    private int difficultyHeight;
    private DirectorButton launch;
    private DirectorButton invite;
    private DirectorButton difficultyDown;
    private DirectorButton difficultyUp;
    private DifficultyEditBox difficultyInput;
    /**
     * Set while the field is written from code, so difficultyInputEdited skips the echo of our own
     * setValue.
     */
    private boolean updatingDifficultyInput;

    public DungeonLobbyScreen(BlockPos controller, List<String> dungeons, List<String> players, String runStatus) {
        super(Component.literal("Dungeon Director"));
        this.controller = controller;
        this.dungeons = List.copyOf(dungeons);
        // Malformed player strings become null in parse and are filtered out here.
        this.players = players.stream().map(PlayerEntry::parse).filter(entry -> entry != null).toList();
        this.activeRun = runStatus != null && !runStatus.isBlank();
        this.log.add("System online.");
        this.log.add("Dungeon Director initialized.");
        this.log.add(dungeons.size() + " dungeon template(s) loaded.");
        this.log.add(this.players.size() + " nearby player(s) detected.");
        if (activeRun) {
            this.log.add(runStatus);
            this.log.add("CANCEL clears it when no players are inside.");
        } else {
            this.log.add("Select a dungeon to begin.");
        }
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is rebuilt, for example on resize, so the row lists
        // are emptied before new buttons are added; fields such as the selection and scroll
        // offsets persist.
        dungeonRows.clear();
        playerRows.clear();
        calculateBounds();

        // Background artwork and labels are drawn beneath the widgets.
        addRenderableOnly(this::renderConsoleLayer);

        // Positions are fractions of the console rectangle so the layout scales with the artwork.
        int leftX = px(0.075F);
        int rightX = px(0.525F);
        int topRowsY = py(0.145F);
        int bottomRowsY = py(0.565F);
        int leftWidth = Math.round(guiWidth * 0.335F);
        // Rows are at least 10 pixels apart and each button is 2 pixels shorter, leaving a gap;
        // with guiHeight 400 the pitch is round(18.4) = 18 and buttons are 16 tall.
        int rowHeight = Math.max(10, Math.round(guiHeight * 0.046F));
        for (int row = 0; row < ROWS; row++) {
            // Each button keeps its fixed row number; the scroll offset is added only when it is
            // clicked, so scrolling never needs new buttons.
            int index = row;
            dungeonRows.add(addRenderableWidget(new DirectorButton(leftX, topRowsY + row * rowHeight, leftWidth,
                    rowHeight - 2, Component.empty(), Style.DUNGEON_ROW, () -> selectDungeon(index))));
            playerRows.add(addRenderableWidget(new DirectorButton(leftX, bottomRowsY + row * rowHeight, leftWidth,
                    rowHeight - 2, Component.empty(), Style.PLAYER_ROW, () -> togglePlayer(index))));
        }

        int arrowWidth = Math.max(10, Math.round(guiWidth * 0.022F));
        // Scroll arrows sit just right of each list, up beside the first row and down one row
        // lower.
        addRenderableWidget(new DirectorButton(leftX + leftWidth + 3, topRowsY, arrowWidth, rowHeight,
                Component.literal("▲"), Style.SMALL, () -> {
                    dungeonScroll--;
                    updateRows();
                }));
        addRenderableWidget(new DirectorButton(leftX + leftWidth + 3, topRowsY + rowHeight + 2, arrowWidth, rowHeight,
                Component.literal("▼"), Style.SMALL, () -> {
                    dungeonScroll++;
                    updateRows();
                }));
        addRenderableWidget(new DirectorButton(leftX + leftWidth + 3, bottomRowsY, arrowWidth, rowHeight,
                Component.literal("▲"), Style.SMALL, () -> {
                    playerScroll--;
                    updateRows();
                }));
        addRenderableWidget(new DirectorButton(leftX + leftWidth + 3, bottomRowsY + rowHeight + 2, arrowWidth,
                rowHeight, Component.literal("▼"), Style.SMALL, () -> {
                    playerScroll++;
                    updateRows();
                }));

        int modeHeight = Math.max(10, Math.round(guiHeight * 0.04F));
        // Switching to unending mode greys out the dungeon rows and removes the selection mark,
        // but selectedDungeon itself is kept for switching back.
        modeToggle = addRenderableWidget(new DirectorButton(leftX, py(0.400F), leftWidth, modeHeight, Component.empty(),
                Style.MODE, () -> {
                    endless = !endless;
                    addLog(endless ? "Unending: random dungeons. Gather at each exit to advance."
                            : "Single dungeon selected.");
                    updateRows();
                }));
        // Only shown in unending mode (see updateRows); the choice is encoded into the mode id by
        // selectedModeId.
        progressionToggle = addRenderableWidget(new DirectorButton(leftX, py(0.449F), leftWidth, modeHeight,
                Component.empty(), Style.MODE, () -> {
                    increasing = !increasing;
                    addLog(increasing ? "Difficulty rises one level every 5 completed dungeons."
                            : "Difficulty stays at the starting level.");
                    updateRows();
                }));

        int commandWidth = Math.round(guiWidth * 0.385F);
        int primaryY = py(0.545F);
        int primaryHeight = Math.max(14, Math.round(guiHeight * 0.060F));
        int gap = Math.max(2, Math.round(guiHeight * 0.007F));
        launch = addRenderableWidget(new DirectorButton(rightX, primaryY, commandWidth, primaryHeight,
                Component.literal("CREATE DUNGEON"), Style.PRIMARY, this::launch));
        int secondaryY = primaryY + primaryHeight + gap;
        // INVITE and REFRESH share the column width minus one gap; with commandWidth 200 and gap 3
        // each is 98 wide, 199 in total.
        int half = (commandWidth - gap) / 2;
        int secondaryHeight = Math.max(12, Math.round(guiHeight * 0.052F));
        invite = addRenderableWidget(new DirectorButton(rightX, secondaryY, half, secondaryHeight,
                Component.literal("INVITE"), Style.SECONDARY, this::confirmInvites));
        // REFRESH asks the server to refresh the lobby and closes this screen rather than updating
        // the lists in place.
        addRenderableWidget(new DirectorButton(rightX + half + gap, secondaryY, half, secondaryHeight,
                Component.literal("REFRESH"), Style.SECONDARY, this::refreshPlayers));
        int cancelY = secondaryY + secondaryHeight + gap;
        int cancelHeight = Math.max(12, Math.round(guiHeight * 0.048F));
        addRenderableWidget(new DirectorButton(rightX, cancelY, commandWidth, cancelHeight, Component.literal("CANCEL"),
                Style.DANGER, this::cancelOrClose));

        // Difficulty row: arrows on both sides, editable value in the middle.
        difficultyX = rightX;
        difficultyY = py(0.760F);
        difficultyWidth = commandWidth;
        difficultyHeight = Math.max(12, Math.round(guiHeight * 0.042F));
        int difficultyArrowWidth = Math.max(12, Math.round(guiWidth * 0.030F));
        int difficultyGap = Math.max(4, Math.round(guiWidth * 0.006F));
        int difficultyCenterX = difficultyX + difficultyWidth / 2;
        // The field is 80 pixels or 20% of the console width, whichever is larger, but no wider
        // than the space between the arrows and never under 24; at guiWidth 560 that is min(112,
        // 216 - 2 * (17 + 4)) = 112.
        int difficultyInputWidth = Math.min(Math.max(80, Math.round(guiWidth * 0.200F)),
                Math.max(24, difficultyWidth - 2 * (difficultyArrowWidth + difficultyGap)));
        difficultyDown = addRenderableWidget(new DirectorButton(px(0.530F), difficultyY, difficultyArrowWidth,
                difficultyHeight, Component.literal("◀"), Style.SMALL, () -> changeDifficulty(-1)));
        difficultyUp = addRenderableWidget(new DirectorButton(difficultyX + difficultyWidth - difficultyArrowWidth,
                difficultyY, difficultyArrowWidth, difficultyHeight, Component.literal("▶"), Style.SMALL,
                () -> changeDifficulty(1)));
        difficultyInput = new DifficultyEditBox(difficultyCenterX - difficultyInputWidth / 2, difficultyY,
                difficultyInputWidth, difficultyHeight);
        // The filter allows an empty value so the user can clear the field while typing; the
        // responder ignores empty text.
        difficultyInput.setMaxLength(2);
        difficultyInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]{1,2}"));
        difficultyInput.setTextColor(PALE_GOLD);
        // The value is set before the responder is attached, so building the field does not fire
        // difficultyInputEdited.
        difficultyInput.setValue(Integer.toString(difficulty));
        difficultyInput.setResponder(this::difficultyInputEdited);
        addRenderableWidget(difficultyInput);

        int seedY = py(0.850F);
        int seedWidth = (int) (commandWidth * 0.620F);
        int fieldInset = Math.max(4, Math.round(guiWidth * 0.006F));
        // Carries typed seed text across a rebuild, since a new EditBox replaces the old one.
        String previousSeed = seed == null ? "" : seed.getValue();
        seed = new EditBox(font, rightX + fieldInset, seedY, seedWidth - fieldInset * 2,
                Math.max(12, Math.round(guiHeight * 0.042F)), Component.literal("Seed"));
        seed.setMaxLength(20);
        // Only an optional leading minus followed by digits passes, up to 20 characters; an empty
        // seed is allowed and sent as is.
        seed.setFilter(value -> value.matches("-?\\d*"));
        seed.setValue(previousSeed);
        seed.setBordered(false);
        seed.setTextColor(PALE_GOLD);
        seed.setHint(Component.literal("Enter seed..."));
        addRenderableWidget(seed);

        // Gives the freshly created buttons their labels, visibility and active states.
        updateRows();
    }

    /**
     * Fits the largest rectangle with the artwork's ratio inside the screen, less a 6-pixel margin
     * on each side, then centres it.
     */
    private void calculateBounds() {
        // Preserve the source artwork's W:H ratio.
        float textureRatio = (float) TEXTURE_WIDTH / (float) TEXTURE_HEIGHT;
        int availableWidth = Math.max(1, this.width - 12);
        int availableHeight = Math.max(1, this.height - 12);
        guiHeight = availableHeight;
        // Height is tried first; on a 480x270 screen this gives 258 high and round(258 * 1.4) =
        // 361 wide, which fits, so guiLeft is 59 and guiTop 6.
        guiWidth = Math.round(guiHeight * textureRatio);
        // On a narrow screen the width limit wins and the height is derived from it instead.
        if (guiWidth > availableWidth) {
            guiWidth = availableWidth;
            guiHeight = Math.round(guiWidth / textureRatio);
        }
        guiLeft = (this.width - guiWidth) / 2;
        guiTop = (this.height - guiHeight) / 2;
    }

    private int px(float fraction) {
        return guiLeft + Math.round(guiWidth * fraction);
    }

    private int py(float fraction) {
        return guiTop + Math.round(guiHeight * fraction);
    }

    /**
     * Maps an artwork pixel coordinate onto the scaled rectangle; with guiWidth 361, source x 406
     * lands round(98.76) = 99 pixels in.
     */
    private int textureX(int sourceX) {
        return guiLeft + Math.round(guiWidth * (sourceX / (float) TEXTURE_WIDTH));
    }

    private int textureY(int sourceY) {
        return guiTop + Math.round(guiHeight * (sourceY / (float) TEXTURE_HEIGHT));
    }

    /**
     * Converts the clicked row to an absolute index; rows past the end of the list are hidden, and
     * the check also guards a click that races a change.
     */
    private void selectDungeon(int row) {
        int index = dungeonScroll + row;
        if (index >= dungeons.size()) {
            return;
        }
        selectedDungeon = index;
        addLog("Selected: " + labelPart(dungeons.get(index)) + ".");
        updateRows();
    }

    private void togglePlayer(int row) {
        int index = playerScroll + row;
        if (index >= players.size()) {
            return;
        }
        PlayerEntry entry = players.get(index);
        // Set.remove reports whether the id was present, so one call both clears an existing
        // selection and tells whether this click selects.
        boolean selected = !selectedPlayers.remove(entry.id());
        if (selected) {
            selectedPlayers.add(entry.id());
        }
        addLog(entry.name() + (selected ? " added to party." : " removed from party."));
        updateRows();
    }

    /**
     * A dungeon is required only in single mode; the invite carries the mode id and difficulty but
     * not the seed.
     */
    private void confirmInvites() {
        if (!endless && (selectedDungeon < 0 || selectedDungeon >= dungeons.size())) {
            addLog("Select a dungeon before sending invitations.");
            return;
        }
        if (selectedPlayers.isEmpty()) {
            addLog("No additional players selected.");
            return;
        }
        PacketDistributor.sendToServer(new ServerboundSendDungeonInvitesPacket(controller, selectedModeId(),
                List.copyOf(selectedPlayers), difficulty));
        addLog(selectedPlayers.size() + " invitation(s) sent.");
    }

    private void refreshPlayers() {
        PacketDistributor.sendToServer(new ServerboundRefreshDungeonLobbyPacket(controller));
        onClose();
    }

    /**
     * Unending mode uses fixed mode ids chosen by the progression toggle; otherwise it returns the
     * id part of the selected entry, so callers must check selectedDungeon first.
     */
    private String selectedModeId() {
        if (endless) {
            return increasing ? "sgjourney_mobs:endless_increasing" : "sgjourney_mobs:endless_fixed";
        }
        return idPart(dungeons.get(selectedDungeon));
    }

    /**
     * Repeats the conditions behind the launch button's active flag so a press cannot start an
     * invalid run; the seed text goes as typed, possibly empty.
     */
    private void launch() {
        if (activeRun || dungeons.isEmpty() || !endless && (selectedDungeon < 0 || selectedDungeon >= dungeons.size())) {
            return;
        }
        PacketDistributor.sendToServer(new ServerboundStartDungeonPartyPacket(controller, selectedModeId(),
                List.copyOf(selectedPlayers), seed.getValue(), difficulty));
        onClose();
    }

    /**
     * Closes in all cases; the server is only told to cancel when a run was reported active.
     */
    private void cancelOrClose() {
        if (activeRun) {
            PacketDistributor.sendToServer(new ServerboundCancelDungeonPartyPacket(controller));
        }
        onClose();
    }

    /**
     * Wraps around: stepping down from 1 gives 99 and stepping up from 99 gives 1.
     */
    private void changeDifficulty(int amount) {
        int updated = difficulty + amount;
        if (updated < 1) {
            updated = 99;
        }
        if (updated > 99) {
            updated = 1;
        }
        difficulty = updated;
        // The field is rewritten first so its text matches before updateRows checks focus.
        syncDifficultyInput();
        addLog("Difficulty: " + DungeonDifficulty.label(difficulty) + ".");
        updateRows();
    }

    /**
     * Out-of-range text such as "0" or "00" leaves difficulty unchanged; the field is corrected on
     * the next resync once it loses focus.
     */
    private void difficultyInputEdited(String value) {
        if (updatingDifficultyInput) {
            return;
        }
        if (value.isEmpty()) {
            return;
        }
        try {
            int entered = Integer.parseInt(value);
            if (entered < 1 || entered > 99) {
                return;
            }
            difficulty = entered;
            updateRows();
        } catch (NumberFormatException ignored) {
            // The regex filter normally prevents this; malformed directly-set text is ignored.
        }
    }

    private void syncDifficultyInput() {
        if (difficultyInput == null) {
            return;
        }
        String value = Integer.toString(difficulty);
        // Skips the write when the text already matches, which avoids resetting the cursor and
        // selection needlessly.
        if (value.equals(difficultyInput.getValue())) {
            return;
        }
        updatingDifficultyInput = true;
        difficultyInput.setValue(value);
        updatingDifficultyInput = false;
    }

    /**
     * Appends a line and drops the oldest until 12 remain.
     */
    private void addLog(String line) {
        log.add(line);
        while (log.size() > 12) {
            log.remove(0);
        }
    }

    private void updateRows() {
        // Clamps the offset to the range 0 to size minus ROWS; with 8 dungeons the maximum is 3,
        // and with 3 or fewer it is 0.
        dungeonScroll = Math.max(0, Math.min(dungeonScroll, Math.max(0, dungeons.size() - ROWS)));
        playerScroll = Math.max(0, Math.min(playerScroll, Math.max(0, players.size() - ROWS)));
        for (int row = 0; row < ROWS; row++) {
            int dungeonIndex = dungeonScroll + row;
            DirectorButton dungeon = dungeonRows.get(row);
            dungeon.visible = dungeonIndex < dungeons.size();
            // Selection marks and clicks on dungeon rows apply only in single mode with no active
            // run.
            dungeon.selected = !endless && dungeonIndex == selectedDungeon;
            dungeon.active = !endless && !activeRun;
            if (dungeon.visible) {
                dungeon.setMessage(Component.literal(labelPart(dungeons.get(dungeonIndex))));
            }

            int playerIndex = playerScroll + row;
            DirectorButton player = playerRows.get(row);
            player.visible = playerIndex < players.size();
            // Hidden player rows keep their old selected flag, which is harmless because they are
            // not drawn.
            if (player.visible) {
                PlayerEntry entry = players.get(playerIndex);
                player.selected = selectedPlayers.contains(entry.id());
                player.setMessage(Component.literal(entry.name()));
            }
        }
        if (modeToggle != null) {
            modeToggle.setMessage(Component.literal(endless ? "MODE: UNENDING" : "MODE: SINGLE"));
            modeToggle.active = !activeRun;
        }
        if (progressionToggle != null) {
            progressionToggle.visible = endless;
            progressionToggle.active = !activeRun;
            progressionToggle.setMessage(Component.literal(increasing ? "DIFFICULTY: INCREASING" : "DIFFICULTY: FIXED"));
        }
        if (launch != null) {
            // Requires a dungeon choice only in single mode, matching the guard in launch.
            launch.active = !activeRun && !dungeons.isEmpty() && (endless || selectedDungeon >= 0);
            launch.setMessage(Component.literal(endless ? "START UNENDING RUN" : "CREATE DUNGEON"));
        }
        if (invite != null) {
            invite.active = !activeRun && !dungeons.isEmpty() && (endless || selectedDungeon >= 0)
                    && !selectedPlayers.isEmpty();
        }
        if (difficultyDown != null) {
            difficultyDown.active = true;
        }
        if (difficultyUp != null) {
            difficultyUp.active = true;
        }
        // The field is not resynced while focused, so the user's partial typing is not overwritten
        // on each update.
        if (difficultyInput != null && !difficultyInput.isFocused()) {
            syncDifficultyInput();
        }
    }

    /**
     * Level 1 reads NORMAL; higher levels show the level and the bonus percent from
     * DungeonDifficulty.
     */
    private String difficultyText() {
        return difficulty == 1 ? "NORMAL" : "LEVEL " + difficulty + "   +"
                + DungeonDifficulty.bonusPercent(difficulty) + "%";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling over the difficulty row steps it, up for higher and down for lower, and
        // consumes the event.
        if (mouseX >= difficultyX && mouseX < difficultyX + difficultyWidth
                && mouseY >= difficultyY && mouseY < difficultyY + difficultyHeight && vertical != 0.0) {
            changeDifficulty(vertical > 0.0 ? 1 : -1);
            return true;
        }
        // Anywhere in the left half of the screen, scrolling moves the dungeon list when above the
        // console's middle and the party list when below it; signum limits each notch to one row.
        if (mouseX < this.width / 2.0) {
            if (mouseY < guiTop + guiHeight / 2.0) {
                // Scrolling up gives a positive delta, which lowers the offset and so moves the
                // list towards its start; updateRows clamps the result.
                dungeonScroll -= (int) Math.signum(vertical);
            } else {
                playerScroll -= (int) Math.signum(vertical);
            }
            updateRows();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter in the difficulty field commits by dropping focus and resyncing, so empty or
        // out-of-range text reverts to the current difficulty.
        if (difficultyInput != null && difficultyInput.isFocused()) {
            if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
                difficultyInput.setFocused(false);
                syncDifficultyInput();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen before super.render draws the console layer and then the widgets
        // in the order they were added.
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderConsoleLayer(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the full texture region scaled into the console rectangle.
        graphics.blit(BACKGROUND, guiLeft, guiTop, guiWidth, guiHeight, 0.0F, 0.0F, TEXTURE_WIDTH, TEXTURE_HEIGHT,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        drawHeader(graphics, "DUNGEON ARCHIVE", textureX(TOP_LEFT_HEADER_X), textureY(TOP_HEADER_Y));
        drawHeader(graphics, "MISSION LOG", textureX(TOP_RIGHT_HEADER_X), textureY(TOP_HEADER_Y));
        drawHeader(graphics, "PARTY", textureX(BOTTOM_LEFT_HEADER_X), textureY(BOTTOM_HEADER_Y));
        drawHeader(graphics, "COMMANDS", textureX(BOTTOM_RIGHT_HEADER_X), textureY(BOTTOM_HEADER_Y));

        // Mission log: wrap lines to the log area, show the newest ones and clip to the area.
        int logX = px(0.545F);
        int logY = py(0.145F);
        int logRight = px(0.925F);
        int logBottom = py(0.405F);
        int logWidth = Math.max(1, logRight - logX);
        List<FormattedCharSequence> wrappedLog = new ArrayList<>();
        List<Integer> wrappedColors = new ArrayList<>();
        // Each entry is wrapped to the log width and every wrapped line keeps its entry's colour,
        // with the newest entry highlighted in orange.
        for (int i = 0; i < log.size(); i++) {
            int color = i == log.size() - 1 ? 0xFFFFA92F : PALE_GOLD;
            for (FormattedCharSequence line : font.split(Component.literal(log.get(i)), logWidth)) {
                wrappedLog.add(line);
                wrappedColors.add(color);
            }
        }
        // Lines are 12 pixels apart; an area 104 pixels high shows 8 lines, and start skips older
        // lines so the newest stay visible.
        int visibleLines = Math.max(1, (logBottom - logY) / 12);
        int start = Math.max(0, wrappedLog.size() - visibleLines);
        // The scissor clips any text that would spill below the log area.
        graphics.enableScissor(logX, logY, logRight, logBottom);
        for (int i = start; i < wrappedLog.size(); i++) {
            graphics.drawString(font, wrappedLog.get(i), logX, logY + (i - start) * 12, wrappedColors.get(i), false);
        }
        graphics.disableScissor();

        graphics.drawString(font, "DIFFICULTY", px(0.530F), py(0.730F), GOLD, false);
        // WAITING means single mode with no selection, or no dungeons at all; RUNNING overrides
        // both.
        String status = activeRun ? "RUNNING"
                : (!endless && selectedDungeon < 0) || dungeons.isEmpty() ? "WAITING" : "READY";
        int lowerInset = Math.max(1, Math.round(guiWidth * 0.002F));
        int statusWidth = Math.max(font.width("STATUS"), font.width(status));
        // The status column is right-aligned inside the difficulty row, centred on its widest
        // word.
        int statusCenterX = difficultyX + difficultyWidth - lowerInset - statusWidth / 2;
        int seedTitleX = difficultyX + lowerInset;
        int seedTitleSpace = statusCenterX - statusWidth / 2 - 4 - seedTitleX;
        // The long seed title is used only if it fits before the status column with 4 pixels to
        // spare.
        String seedTitle = font.width("SEED (OPTIONAL)") <= seedTitleSpace ? "SEED (OPTIONAL)" : "SEED";
        graphics.drawString(font, seedTitle, seedTitleX, py(0.815F), GOLD, false);
        graphics.drawCenteredString(font, "STATUS", statusCenterX, py(0.815F), GOLD);
        graphics.drawCenteredString(font, status, statusCenterX, py(0.850F),
                !activeRun && !endless && selectedDungeon < 0 ? MUTED : GREEN);
    }

    /**
     * Draws the text once offset by one pixel in dark brown as a shadow, then in gold on top.
     */
    private void drawHeader(GuiGraphics graphics, String text, int centerX, int y) {
        graphics.drawCenteredString(font, text, centerX + 1, y + 1, 0xFF2C1908);
        graphics.drawCenteredString(font, text, centerX, y, GOLD);
    }

    private static String idPart(String value) {
        int split = value.indexOf('|');
        return split < 0 ? value : value.substring(0, split);
    }

    private static String labelPart(String value) {
        int split = value.indexOf('|');
        return split < 0 ? value : value.substring(split + 1);
    }

    private enum Style { DUNGEON_ROW, PLAYER_ROW, PRIMARY, SECONDARY, DANGER, SMALL, MODE }

    private record PlayerEntry(String id, String name) {
        private static PlayerEntry parse(String value) {
            int split = value.indexOf('|');
            // A missing '|' or one at index 0 yields null, so an empty id is rejected while an
            // empty name is accepted.
            return split <= 0 ? null : new PlayerEntry(value.substring(0, split), value.substring(split + 1));
        }
    }

    /**
     * Difficulty field that shows the formatted level while unfocused and the plain digits while
     * being edited.
     */
    private final class DifficultyEditBox extends EditBox {
        private DifficultyEditBox(int x, int y, int width, int height) {
            super(DungeonLobbyScreen.this.font, x, y, width, height, Component.literal("Difficulty"));
            setBordered(true);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            boolean wasFocused = isFocused();
            boolean handled = super.mouseClicked(mouseX, mouseY, button);
            // On the click that first focuses it, the whole text is selected so typing replaces
            // the value instead of appending to it.
            if (handled && !wasFocused) {
                setCursorPosition(getValue().length());
                setHighlightPos(0);
            }
            return handled;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // While focused it draws as a normal EditBox, so the raw number is editable.
            if (isFocused()) {
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
                return;
            }
            // Unfocused, level 1 is drawn in pale gold and higher levels in orange, centred in the
            // box.
            int color = difficulty == 1 ? PALE_GOLD : 0xFFFFA92F;
            graphics.drawCenteredString(font, difficultyText(), getX() + getWidth() / 2,
                    getY() + (getHeight() - font.lineHeight) / 2, color);
        }
    }

    /**
     * Flat console-styled button; the style picks its colours and text layout, and selected marks
     * chosen rows.
     */
    private final class DirectorButton extends AbstractButton {
        private final Style style;
        private final Runnable action;
        private final int paintWidth;
        private final int paintHeight;
        private boolean selected;

        private DirectorButton(int x, int y, int width, int height, Component text, Style style, Runnable action) {
            super(x, y, width, height, text);
            this.style = style;
            this.action = action;
            this.paintWidth = width;
            this.paintHeight = height;
        }

        @Override
        public void onPress() {
            // Greyed-out buttons ignore presses even if focused and activated from the keyboard.
            if (active) {
                action.run();
            }
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hot = isHoveredOrFocused();
            // Primary buttons dim when inactive, danger buttons always keep their red tones, and
            // the rest shade by selection and then by hover.
            int body = switch (style) {
                case PRIMARY -> active ? hot ? 0xFF8A5A08 : 0xFF654006 : 0xFF302A20;
                case DANGER -> hot ? 0xFF552414 : 0xFF32170E;
                default -> selected ? 0xFF3E2B12 : hot ? 0xFF262016 : 0xE8100E0B;
            };
            int edge = switch (style) {
                case DANGER -> 0xFFC85A2D;
                default -> active
                        ? (selected || hot || style == Style.PRIMARY ? 0xFFFFB12E : 0xFF7E602D)
                        : 0xFF4A443A;
            };
            int buttonWidth = paintWidth;
            int buttonHeight = paintHeight;
            // Three nested fills draw a 1-pixel dark outline, a 1-pixel coloured edge and the
            // body.
            g.fill(getX(), getY(), getX() + buttonWidth, getY() + buttonHeight, 0xFF080706);
            g.fill(getX() + 1, getY() + 1, getX() + buttonWidth - 1, getY() + buttonHeight - 1, edge);
            g.fill(getX() + 2, getY() + 2, getX() + buttonWidth - 2, getY() + buttonHeight - 2, body);

            int textColor = active ? (style == Style.DANGER ? 0xFFFF8A55 : PALE_GOLD) : 0xFF6F685B;
            boolean row = style == Style.DUNGEON_ROW || style == Style.PLAYER_ROW;
            // List rows are left-aligned 9 pixels in to leave room for their right-hand status;
            // other buttons are centred.
            int textX = row ? getX() + 9 : getX() + (buttonWidth - font.width(getMessage())) / 2;
            if (style == Style.MODE) {
                // Shrink long mode labels so they fit inside the button.
                float scale = Math.min(1.0F, Math.max(1, buttonWidth - 8)
                        / (float) Math.max(1, font.width(getMessage())));
                g.pose().pushPose();
                g.pose().translate(getX() + buttonWidth / 2.0F, getY() + buttonHeight / 2.0F, 0.0F);
                g.pose().scale(scale, scale, 1.0F);
                // Drawn around the translated centre; -4 lifts the line by half of an 8-pixel text
                // height.
                g.drawString(font, getMessage(), -font.width(getMessage()) / 2, -4, textColor, false);
                g.pose().popPose();
            } else {
                // (buttonHeight - 8) / 2 vertically centres an 8-pixel-high line.
                g.drawString(font, getMessage(), textX, getY() + (buttonHeight - 8) / 2, textColor, false);
            }

            if (style == Style.PLAYER_ROW) {
                String status = selected ? "SELECTED  ✓" : "NEARBY";
                int statusColor = selected ? GREEN : MUTED;
                // The party status is right-aligned 8 pixels inside the row.
                g.drawString(font, status, getX() + buttonWidth - font.width(status) - 8,
                        getY() + (buttonHeight - 8) / 2, statusColor, false);
            } else if (style == Style.DUNGEON_ROW && selected) {
                // Dungeon rows show a marker near the right edge only when selected.
                g.drawString(font, "›", getX() + buttonWidth - 13, getY() + (buttonHeight - 8) / 2, GOLD, false);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
