// Replacement for Stargate Journey, written from this mod's calls (not the real code): only what this mod uses.
package net.povstalec.sgjourney.common.block_entities.stargate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.povstalec.sgjourney.common.sgjourney.RotationDirection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.stargate.SGJourneyBlockEntityStargate;

// The symbol ring turns one symbol per tick towards the requested symbol.
public abstract class RotatingStargateEntity<S extends SGJourneyBlockEntityStargate<?>> extends IrisStargateEntity<S> {
    public static final int SYMBOLS = 39;
    protected int currentSymbol;
    protected int targetSymbol = -1;
    protected RotationDirection direction = RotationDirection.CLOCKWISE;

    public RotatingStargateEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public StargateInfo.FeedbackMessage startRotation(int symbol, RotationDirection direction) {
        if (isSymbolOutOfBounds(symbol))
            return StargateInfo.Feedback.SYMBOL_OUT_OF_BOUNDS.withInfo();
        if (isConnected())
            return StargateInfo.Feedback.ENCODE_WHEN_CONNECTED.withInfo();
        this.targetSymbol = symbol;
        this.direction = direction;
        return StargateInfo.Feedback.NONE.withInfo();
    }

    public boolean isCurrentSymbol(int symbol) {
        return currentSymbol == symbol;
    }

    public void endRotation(boolean stop) {
        targetSymbol = -1;
    }

    public StargateInfo.FeedbackMessage encodeChevron() {
        return directEngageSymbol(currentSymbol, true);
    }

    protected void rotate() {
        if (targetSymbol < 0 || currentSymbol == targetSymbol)
            return;
        currentSymbol = Math.floorMod(currentSymbol + (direction == RotationDirection.CLOCKWISE ? 1 : -1), SYMBOLS);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AbstractStargateEntity stargate) {
        AbstractStargateEntity.tick(level, pos, state, stargate);
        if (stargate instanceof RotatingStargateEntity<?> rotating)
            rotating.rotate();
    }
}
