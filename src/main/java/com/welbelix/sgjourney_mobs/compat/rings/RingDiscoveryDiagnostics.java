/*
 * Registers an operator-only chat command that reports the ring discovery state around the calling
 * player. It first finds the nearest registered transporter within 64 blocks whose ring block can
 * be resolved, comparing world-space positions from SableRingSpace and RingDiscovery. For that
 * ring it reports its ID, block and world position, whether it sits on a ship, its range, energy
 * reach, networks, panel link and panel buttons. It then lists the ten closest other registered
 * transporters, ignoring network restrictions. Every report line is both sent to the command
 * source and written to the log.
 */
package com.welbelix.sgjourney_mobs.compat.rings;

import com.welbelix.sgjourney_mobs.block_entities.transporter.TauriRingPanelEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransportRingsEntity;
import net.povstalec.sgjourney.common.block_entities.transporter.AbstractTransporterEntity;
import net.povstalec.sgjourney.common.block_entities.transporter_controller.GoauldRingPanelEntity;
import net.povstalec.sgjourney.common.block_entities.transporter_controller.TransporterControllerEntity;
import net.povstalec.sgjourney.common.data.TransporterNetwork;
import net.povstalec.sgjourney.common.misc.TransporterControllerButton;
import net.povstalec.sgjourney.common.sgjourney.transporter.Transporter;

@EventBusSubscriber(modid="sgjourney_mobs")
public final class RingDiscoveryDiagnostics {
    private RingDiscoveryDiagnostics() {}
    /**
     * Locale.ROOT keeps the decimal separator a dot in any server locale; for example (1, 2.5, -3)
     * becomes "1.00,2.50,-3.00", and a null position prints "unavailable".
     */
    private static String xyz(Vec3 p){return p==null?"unavailable":String.format(Locale.ROOT,"%.2f,%.2f,%.2f",p.x,p.y,p.z);}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event){
        event.getDispatcher().register(Commands.literal("sgmobs_ring_debug")
            .requires(s->s.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .executes(ctx->{
                CommandSourceStack source=ctx.getSource();
                // This throws when the command is run from the console or a command block, so only
                // players get a report.
                ServerPlayer player=source.getPlayerOrException();
                ServerLevel level=source.getLevel();
                Vec3 playerPos=SableRingSpace.world(player);
                TransporterNetwork network=TransporterNetwork.get(level);
                AbstractTransportRingsEntity<?> nearest=null;
                // The search compares squared distances, so the 64-block radius is stored squared
                // and no square roots are needed.
                double best=64*64;
                for(Transporter target:network.getTransportersInDimension(level.dimension())){
                    Vec3 p=RingDiscovery.position(target);
                    // Because the test is strict, a transporter at exactly the current best
                    // distance is skipped and the earlier one is kept.
                    if(p==null||p.distanceToSqr(playerPos)>=best)continue;
                    var ring=MobileRings.block(target);
                    // Candidates whose ring block entity can't be resolved leave both nearest and
                    // best unchanged, so a farther loaded ring can still win.
                    if(ring!=null){nearest=ring;best=p.distanceToSqr(playerPos);}
                }
                List<String> lines=new ArrayList<>();
                lines.add("Ring discovery v2; player="+xyz(playerPos)+"; dimension="+level.dimension().location());
                if(nearest==null)lines.add("No loaded registered rings within 64 blocks. Check ring registration/ship availability.");
                else{
                    Vec3 origin=RingDiscovery.world(level,nearest.getBlockPos());
                    double range=nearest.maxTransportRange();
                    lines.add("Source ID="+nearest.getID()+"; block="+nearest.getBlockPos()+"; world="+xyz(origin)+"; onShip="+(SableRingSpace.ship(level,nearest.getBlockPos())!=null));
                    lines.add("Discovery range="+range+"; current energy reach="+nearest.energyReach()+"; networks="+nearest.getCachedNetworks());
                    // An empty controller cache yields null, which is reported as "none" and skips
                    // the panel and button lines.
                    TransporterControllerEntity panel=(TransporterControllerEntity)nearest.controllerCache.get();
                    lines.add("Panel="+(panel==null?"none":panel.getClass().getSimpleName()+" at "+panel.getBlockPos()));
                    if(panel!=null){
                        AbstractTransporterEntity<?> linked=(AbstractTransporterEntity<?>)panel.transporterCache.get();
                        lines.add("Panel-linked ID="+(linked==null?"none":linked.getID())+"; panel range="+panel.maxDiscoveryDistance());
                        // Only the two known panel types expose buttons, reading slots 0 to 5 and
                        // printing them as 1 to 6; other panel types print no buttons.
                        for(int i=0;i<6;i++){
                            TransporterControllerButton<?> button=panel instanceof TauriRingPanelEntity t?t.getButtonAt(i):panel instanceof GoauldRingPanelEntity g?g.getButtonAt(i):null;
                            if(button!=null)lines.add("Button "+(i+1)+": "+button.state()+"; enabled="+button.enabled()+"; target="+button.transporterID()+"; text="+(button.tooltip()==null?"":button.tooltip().getString()));
                        }
                    }
                    // When the source ring's world position can't be resolved, the destination
                    // list is left out entirely.
                    if(origin!=null){
                        record Entry(Transporter ring,Vec3 pos,double distance){}
                        List<Entry> entries=new ArrayList<>();
                        for(Transporter target:network.getTransportersInDimension(level.dimension())){
                            // The source ring is excluded by ID equality rather than by object
                            // identity.
                            if(target.getID().equals(nearest.getID()))continue;
                            Vec3 p=RingDiscovery.position(target);
                            // Unlike the nearest-ring search, this uses the real distance, because
                            // it is compared directly against the discovery range for inRange.
                            if(p!=null)entries.add(new Entry(target,p,origin.distanceTo(p)));
                        }
                        entries.sort(Comparator.comparingDouble(Entry::distance));
                        lines.add("Nearest registered destinations (before network restrictions):");
                        for(Entry e:entries.stream().limit(10).toList())lines.add(e.ring().getName().getString()+"; ID="+e.ring().getID()+"; world="+xyz(e.pos())+"; distance="+String.format(Locale.ROOT,"%.2f",e.distance())+"; inRange="+(e.distance()<=range));
                    }
                }
                // Passing false sends each line only to the caller and not to other operators; the
                // return value of 1 marks the command as successful.
                for(String line:lines){source.sendSuccess(()->Component.literal(line),false);LogUtils.getLogger().info("[SGMobs Ring Discovery] {}",line);}
                return 1;
            }));
    }
}
