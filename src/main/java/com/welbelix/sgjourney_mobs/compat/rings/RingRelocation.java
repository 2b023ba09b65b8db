/*
 * Tracks transport rings that are being moved by a transform and carries their transporter IDs
 * over to the copies. begin disconnects each ring and records the destination level, position and
 * ID, all read from the transform by reflection. It then makes itself the thread's active scope.
 * Other code can use moving to ask whether a transporter belongs to a move in progress. close
 * rewrites the IDs and the network entries. Because scopes are held in a ThreadLocal and link to
 * their parent, they must be closed on the same thread, innermost first.
 */
package com.welbelix.sgjourney_mobs.compat.rings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransporterEntity;
import net.povstalec.sgjourney.common.data.BlockEntityList;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.sgjourney.TransporterID;
import net.povstalec.sgjourney.common.sgjourney.TransporterInfo;
import net.povstalec.sgjourney.common.sgjourney.transporter.BlockEntityTransporter;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

/** Carries the transporter IDs of relocated rings over to their copied block entities when the scope closes. */
public final class RingRelocation implements AutoCloseable {
    /**
     * The ID is copied into an immutable value before the move, so later changes to the old
     * entity's ID don't affect it.
     */
    private record Move(AbstractTransportRingsEntity<?> old,ServerLevel level,BlockPos pos,TransporterID.Immutable id) {}
    private final List<Move> moves=new ArrayList<>();
    private static final ThreadLocal<RingRelocation> ACTIVE=new ThreadLocal<>();
    /**
     * The parent is captured when the scope is constructed, before begin makes it active, so
     * nested relocations form a chain.
     */
    private final RingRelocation parent=ACTIVE.get();
    private RingRelocation(){}

    public static RingRelocation begin(ServerLevel level,Object transform,Iterable<BlockPos> blocks){
        RingRelocation scope=new RingRelocation();
        ServerLevel destination=(ServerLevel)SableRingSpace.call(transform,"getLevel",new Class<?>[0]);
        // Rings without a valid ID are not tracked, so their copies keep whatever ID they get.
        for(BlockPos p:blocks)if(level.getBlockEntity(p) instanceof AbstractTransportRingsEntity<?> rings&&rings.getID().isValid()){
            rings.bypassDisconnectTransporter(TransporterInfo.Feedback.CONNECTION_ENDED_BY_DISCONNECT);
            BlockPos to=(BlockPos)SableRingSpace.call(transform,"apply",new Class<?>[]{BlockPos.class},p);
            scope.moves.add(new Move(rings,destination,to,new TransporterID.Immutable(rings.getID())));
        }
        ACTIVE.set(scope);
        return scope;
    }

    public static boolean moving(AbstractTransporterEntity<?> e){
        // Walks the active scope and all its ancestors, matching by reference to the old block
        // entity.
        for(RingRelocation scope=ACTIVE.get();scope!=null;scope=scope.parent)for(Move m:scope.moves)if(m.old()==e)return true;
        return false;
    }

    @Override public void close(){
        try{
            // Moves are skipped when the destination holds no ring or still holds the very same
            // entity.
            for(Move m:moves)if(m.level().getBlockEntity(m.pos()) instanceof AbstractTransportRingsEntity<?> r&&r!=m.old()){
                TransporterNetwork network=TransporterNetwork.get(m.level());
                // If the copy got a different fresh ID that is registered at this same position,
                // that entry is dropped so it doesn't stay behind next to the restored ID.
                if(!r.getID().equals(m.id())&&r.getID().isValid()){
                    Transporter generated=network.getTransporter(r.getID());
                    if(generated instanceof BlockEntityTransporter<?> b&&b.getBlockPos().equals(m.pos()))network.removeTransporter(r.getID());
                }
                r.setID(m.id());
                Transporter t=network.getTransporter(m.id());
                // An existing block-entity entry in the same dimension is refreshed in place; any
                // other existing entry is replaced, and a missing one is added.
                if(t instanceof BlockEntityTransporter<?> b&&m.level().dimension().equals(t.getDimension()))b.loadFromBlockEntity(r);
                else if(t!=null){network.removeTransporter(t);network.addTransporterEntity(r);}else network.addTransporterEntity(r);
                // The controller link is cleared on both sides so that the panels link again to
                // the copy.
                r.controllerCache.clearTwoWays();
                r.setChanged();
                BlockEntityList.get(m.level()).setDirty();
                network.setDirty();
            }
        }finally{if(parent==null)ACTIVE.remove();else ACTIVE.set(parent);}
    }
}
