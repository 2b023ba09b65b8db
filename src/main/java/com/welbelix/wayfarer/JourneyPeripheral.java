/*
 * Exposes one stargate to CC:Tweaked computers through an interface block and answers Lua calls by
 * name. The constructor fixes the callable method list, adding extra groups only for interface
 * types that report crystal or advanced crystal methods. A name's position in that list is the
 * method index the computer passes back. callMethod turns the index into a name and moves the work
 * onto the server main thread, where execute dispatches it against the gate, its JourneyGate
 * adapter, the gate network or the iris controls. Dialing state lives in the gate's pending input
 * list and its last recorded feedback, which engageSymbol, engageStargate, disconnectStargate and
 * getRecentFeedback read or change.
 */
package com.welbelix.wayfarer;

import com.welbelix.wayfarer.core.GateAddress;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.povstalec.sgjourney.common.block_entities.tech_interface.AbstractInterfaceEntity;
import net.povstalec.sgjourney.common.compatibility.cctweaked.peripherals.InterfacePeripheral;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.sgjourney.Address;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.StargateInfo;
import net.povstalec.sgjourney.common.sgjourney.info.AddressFilterInfo;
import net.povstalec.sgjourney.common.sgjourney.info.IrisInfo;

public final class JourneyPeripheral extends InterfacePeripheral {
    private final GateBlockEntity gate;
    /**
     * Method names in index order, built once in the constructor; callMethod depends on each index
     * keeping its name.
     */
    private final String[] names;

    public JourneyPeripheral(AbstractInterfaceEntity device, GateBlockEntity gate) {
        super(device, gate);
        this.gate = gate;
        // The order of these additions sets the Lua method indices: base dialing and status
        // methods first, then ring rotation, then the crystal and advanced crystal groups when the
        // interface type allows them, and iris methods last, so the iris indices shift with the
        // interface type.
        var m = new ArrayList<>(List.of("setEnergyTarget", "addressToString", "getStargateGeneration",
                "getStargateType", "isStargateConnected", "isStargateDialingOut", "isWormholeOpen",
                "getStargateEnergy", "getChevronsEngaged", "getOpenTime", "disconnectStargate",
                "getRecentFeedback", "sendStargateMessage", "getStargateVariant", "getPointOfOrigin",
                "getSymbols", "engageStargate"));
        m.addAll(List.of("getCurrentSymbol", "isCurrentSymbol", "getRotationDegrees", "getRotation"));
        if (device.getInterfaceType().hasCrystalMethods())
            m.addAll(List.of("engageSymbol", "getDialedAddress", "hasDHD", "getNetworks", "addNetwork", "removeNetwork", "restrictNetwork", "isNetworkRestricted"));
        if (device.getInterfaceType().hasAdvancedCrystalMethods())
            m.addAll(List.of("getConnectedAddress", "getLocalAddress", "getFilterType", "setFilterType",
                    "addToWhitelist", "removeFromWhitelist", "getPublicWhitelist", "clearWhitelist",
                    "addToBlacklist", "removeFromBlacklist", "getPublicBlacklist", "clearBlacklist"));
        m.addAll(List.of("getIris", "closeIris", "openIris", "stopIris", "getIrisProgress",
                "getIrisProgressPercentage", "getIrisDurability", "getIrisMaxDurability"));
        names = m.toArray(String[]::new);
    }

    public GateBlockEntity target() { return gate; }
    /**
     * Two peripherals are equal only when they wrap the same interface entity object and the same
     * gate object, compared by reference.
     */
    @Override public boolean equals(IPeripheral other) {
        return other instanceof JourneyPeripheral custom && interfaceEntity == custom.interfaceEntity && gate == custom.gate;
    }
    /**
     * Returns a copy, so a caller that changes the array cannot alter the name-to-index mapping
     * used by callMethod.
     */
    @Override public String[] getMethodNames() { return names.clone(); }

    @Override
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments args)
            throws LuaException {
        // Rejects indices outside the name array before any lookup; a valid index is a position
        // reported by getMethodNames.
        if (method < 0 || method >= names.length) throw new LuaException("Unknown interface method");
        String name = names[method];
        // escapes() gives arguments that stay usable after callMethod returns, which the
        // main-thread task needs because it runs later.
        IArguments safe = args.escapes();
        return context.executeMainThreadTask(() -> {
            // Checked on the main thread when the task runs, because the gate may have been
            // removed, or the interface reattached to another gate, between the call and the task.
            if (gate.isRemoved() || JourneyInterfaces.attached(interfaceEntity) != gate)
                throw new LuaException("Stargate Peripheral is no longer valid!");
            return execute(name, safe);
        });
    }

    /**
     * Records the feedback on the gate so that getRecentFeedback and engage's error path can see
     * it. Returns the numeric code, plus the message text only for interfaces with crystal
     * methods.
     */
    private Object[] feedback(StargateInfo.Feedback feedback) {
        gate.interfaceFeedback(feedback);
        return interfaceEntity.getInterfaceType().hasCrystalMethods()
                ? new Object[]{feedback.getCode(), feedback.getMessage()}
                : new Object[]{feedback.getCode()};
    }
    /**
     * Returns the network-facing JourneyGate for this block entity, registering one with the
     * bridge when it has none yet.
     */
    private JourneyGate adapter() {
        JourneyGate gate = JourneyNetworkBridge.find(this.gate);
        return gate != null ? gate : JourneyNetworkBridge.register(this.gate);
    }
    private static List<Integer> list(int[] values) { return Arrays.stream(values).boxed().toList(); }

    /**
     * Parses a Lua address table at the given argument index into symbols, looking up each key
     * 1..n both as a double and as an integer. The table must have 6 to 9 entries, each a whole
     * number from 0 to 47, with no repeats, and 0 only in the last slot. For example {5, 12, 30,
     * 2, 8, 19, 0} passes, while {0, 5, 12, 30, 2, 8} fails because 0 is not last.
     */
    private int[] address(IArguments args, int index) throws LuaException {
        Map<?, ?> table = args.getTable(index);
        int size = table.size();
        if (size < 6 || size > 9) throw new LuaException("Address must contain 6-9 symbols");
        int[] out = new int[size];
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < size; i++) {
            Object raw = table.get((double) (i + 1));
            if (raw == null) raw = table.get(i + 1);
            if (!(raw instanceof Number number) || number.doubleValue() != number.intValue())
                throw new LuaException("Address must be a dense array of integer symbols");
            int value = number.intValue();
            if (value < 0 || value > 47 || !seen.add(value) || (value == 0 && i != size - 1))
                throw new LuaException("Invalid address symbol");
            out[i] = value;
        }
        return out;
    }

    /**
     * Dials the symbols collected by engageSymbol, which must number 6 to 9. A trailing 0 is
     * appended to a copy when missing, so pending [5, 12, 30, 2, 8, 19] dials [5, 12, 30, 2, 8,
     * 19, 0]; the pending list itself is left alone unless the dial succeeds.
     */
    private Object[] engage() throws LuaException {
        List<Integer> input = gate.interfaceInput();
        if (input.size() < 6 || input.size() > 9)
            return feedback(StargateInfo.Feedback.INVALID_ADDRESS);
        List<Integer> selected = new ArrayList<>(input);
        if (selected.getLast() != 0) selected.add(0);
        int[] symbols = selected.stream().mapToInt(Integer::intValue).toArray();
        GateAddress address;
        try {
            // If GateAddress rejects the symbols, the result is invalid-address feedback rather
            // than a Lua error.
            address = new GateAddress(symbols);
        } catch (IllegalArgumentException exception) {
            return feedback(StargateInfo.Feedback.INVALID_ADDRESS);
        }
        int code = GateNetwork.get((ServerLevel) gate.getLevel()).dial(gate, address, null);
        // Result codes 4 and 18 are the ones taken as success: the pending input is cleared, and
        // the gate's own feedback is returned if it already reports an established connection;
        // otherwise the system-wide connection feedback is recorded.
        if (code == 4 || code == 18) {
            input.clear();
            return feedback(gate.interfaceFeedback().isConnectionEstablished()
                    ? gate.interfaceFeedback()
                    : StargateInfo.Feedback.CONNECTION_ESTABLISHED_SYSTEM_WIDE);
        }
        // On any other code the pending input is kept. Code 2 maps to already connected; otherwise
        // an error feedback left on the gate by the dial is passed on, with invalid address as the
        // fallback.
        return feedback(code == 2 ? StargateInfo.Feedback.ALREADY_CONNECTED
                : gate.interfaceFeedback().isError() ? gate.interfaceFeedback()
                : StargateInfo.Feedback.INVALID_ADDRESS);
    }

    private Object[] execute(String name, IArguments args) throws LuaException {
        return switch (name) {
            case "setEnergyTarget" -> {
                long target = args.getLong(0);
                if (target < 0) throw new LuaException("Energy target cannot be negative");
                // setChanged marks the interface block entity dirty so the new energy target is
                // saved.
                interfaceEntity.setEnergyTarget(target); interfaceEntity.setChanged(); yield new Object[0];
            }
            case "addressToString" -> {
                // The TreeMap orders entries by their Lua key, so the string follows index order
                // however the table was iterated; keys and values are kept as doubles for
                // Address.Immutable.
                Map<Double, Double> values = new TreeMap<>();
                for (Map.Entry<?, ?> entry : args.getTable(0).entrySet()) {
                    if (!(entry.getKey() instanceof Number key) || !(entry.getValue() instanceof Number value))
                        throw new LuaException("Address table must contain numbers");
                    values.put(key.doubleValue(), value.doubleValue());
                }
                yield new Object[]{new Address.Immutable(values).toString()};
            }
            case "getStargateGeneration" -> new Object[]{adapter().getGeneration().getGen()};
            case "getStargateType" -> new Object[]{BuiltInRegistries.BLOCK.getKey(gate.getBlockState().getBlock()).toString()};
            case "isStargateConnected" -> new Object[]{gate.interfaceConnected()};
            // Dialing out means the gate is connected and is not the receiving side.
            case "isStargateDialingOut" -> new Object[]{gate.interfaceConnected() && !gate.incoming()};
            case "isWormholeOpen" -> new Object[]{gate.travelReady()};
            case "getStargateEnergy" -> new Object[]{adapter().getEnergyStored()};
            case "getChevronsEngaged" -> new Object[]{JourneyInterfaces.chevrons(gate)};
            case "getCurrentSymbol" -> new Object[]{JourneyInterfaces.currentSymbol(gate)};
            case "isCurrentSymbol" -> new Object[]{JourneyInterfaces.currentSymbol(gate) == args.getInt(0)};
            // Rounds the ring angle to thousandths of a degree and wraps it into [0, 360). An
            // angle of -90.0004 becomes -90000, then 270000, giving 270.0.
            case "getRotationDegrees" -> new Object[]{Math.floorMod(Math.round(gate.ringAngle(0) * 1000.0), 360000L) / 1000.0};
            case "getRotation" -> {
                // Converts the angle to a step count around the ring, with 324 steps for universe
                // gates and 156 otherwise, wrapped into [0, span). With span 156, 90 degrees gives
                // 39 and -90 degrees gives 117.
                int span = gate.universe() ? 324 : 156;
                yield new Object[]{Math.floorMod((int) Math.round(gate.ringAngle(0) * span / 360.0), span)};
            }
            case "getOpenTime" -> new Object[]{JourneyInterfaces.openTime(gate)};
            case "disconnectStargate" -> {
                // busy is sampled before disconnecting. The result is true only when dhdBusy was
                // set or symbols were pending, and the gate is no longer connected afterwards.
                boolean busy = gate.dhdBusy() || !gate.interfaceInput().isEmpty();
                GateNetwork.disconnect(gate);
                yield new Object[]{busy && !gate.interfaceConnected()};
            }
            case "getRecentFeedback" -> feedback(gate.interfaceFeedback());
            // Both names return the same namespaced id, built from the gate's family.
            case "getStargateVariant", "getPointOfOrigin" -> new Object[]{"sgjourney_mobs:" + JourneyGateRegistration.family(gate)};
            // Tests pegasus first, then universe, then milky way; the last id is the fallback.
            case "getSymbols" -> new Object[]{gate.pegasus() ? "sgjourney:pegasus" : gate.universe() ? "sgjourney:universe" : gate.milkyWay() ? "sgjourney:milky_way" : "sgjourney_mobs:ida"};
            // An incoming gate reports no dialed address. A connected outgoing gate reports its
            // dial address cut to the chevrons engaged so far, and an unconnected gate reports a
            // copy of the pending input.
            case "getDialedAddress" -> new Object[]{gate.incoming() ? List.of() : gate.interfaceConnected() ? list(Arrays.copyOf(gate.dialAddress().symbols(), JourneyInterfaces.chevrons(gate))) : List.copyOf(gate.interfaceInput())};
            case "getConnectedAddress" -> new Object[]{connectedAddress()};
            case "getLocalAddress" -> new Object[]{adapter().get9ChevronAddress().toList()};
            case "hasDHD" -> new Object[]{hasDhd()};
            case "engageStargate" -> engage();
            case "engageSymbol" -> {
                if (gate.dhdBusy()) yield feedback(StargateInfo.Feedback.ALREADY_CONNECTED);
                int symbol = args.getInt(0);
                // Only symbols 0 to 38 are accepted here. A repeated symbol returns feedback
                // rather than an error.
                if (symbol < 0 || symbol >= 39) throw new LuaException("Symbol out of bounds <0, 38>");
                if (gate.interfaceInput().contains(symbol)) yield feedback(StargateInfo.Feedback.SYMBOL_IN_ADDRESS);
                // An address is full at 9 entries or once it ends in 0. Non-zero symbols stop at 8
                // entries, and 0 needs at least 6 symbols before it, so a 0 sent after five
                // symbols is rejected.
                if (gate.interfaceInput().size() >= 9
                        || (!gate.interfaceInput().isEmpty() && gate.interfaceInput().getLast() == 0)
                        || (symbol != 0 && gate.interfaceInput().size() >= 8)
                        || (symbol == 0 && gate.interfaceInput().size() < 6))
                    yield feedback(StargateInfo.Feedback.INVALID_ADDRESS);
                gate.interfaceInput().add(symbol);
                // Because non-zero symbols stop at 8 entries, only an added 0 can reach the engage
                // branch. Passing false as the third argument keeps the finished address pending,
                // so engageStargate can dial it later.
                yield symbol != 0 && gate.interfaceInput().size() != 9 || !args.optBoolean(2, true)
                        ? feedback(StargateInfo.Feedback.SYMBOL_ENCODED) : engage();
            }
            case "sendStargateMessage" -> {
                // Interfaces without advanced crystal methods can send only while the wormhole is
                // open; advanced ones skip this check.
                if (!interfaceEntity.getInterfaceType().hasAdvancedCrystalMethods() && !gate.travelReady())
                    yield new Object[]{false};
                String message = args.getString(0);
                if (message.length() > 4096) throw new LuaException("Message is too long");
                JourneyGate source = adapter();
                // Sends through the network connection first, with this gate's 9-chevron address
                // as the sender. Without a connection, the message goes straight to the peer gate
                // as a computer event, and false means neither route exists.
                StargateConnection connection = source.connectionId() == null ? null
                        : StargateNetwork.get(source.getServer()).getConnection(source.connectionId());
                if (connection != null) { connection.sendStargateMessage(source.get9ChevronAddress(), message); yield new Object[]{true}; }
                GateBlockEntity peer = GateNetwork.peer(gate);
                if (peer == null) yield new Object[]{false};
                JourneyInterfaces.event(peer, null, "stargate_message_received", message);
                yield new Object[]{true};
            }
            case "getNetworks" -> new Object[]{adapter().getNetworks().toArray()};
            case "addNetwork" -> new Object[]{adapter().interfaceNetwork(args.getInt(0), true)};
            case "removeNetwork" -> new Object[]{adapter().interfaceNetwork(args.getInt(0), false)};
            // Any positive number restricts the gate and zero or below lifts the restriction;
            // isNetworkRestricted reports the state back as 1 or 0.
            case "restrictNetwork" -> { adapter().interfaceRestricted(args.getInt(0) > 0); yield new Object[0]; }
            case "isNetworkRestricted" -> new Object[]{adapter().interfaceRestricted() ? 1 : 0};
            case "getFilterType" -> new Object[]{adapter().addressFilterInfo().getFilterType().getIntegerValue()};
            case "setFilterType" -> {
                JourneyGate target = adapter();
                int type = args.getInt(0);
                // Only -1, 0 and 1 are accepted. The value returned is the one the filter reports
                // after the change, and interfaceConfigurationChanged follows this and every other
                // filter edit.
                if (type < -1 || type > 1) throw new LuaException("Invalid filter type");
                int value = target.addressFilterInfo().setFilterType(type).getIntegerValue();
                target.interfaceConfigurationChanged();
                yield new Object[]{value};
            }
            case "getPublicWhitelist", "getPublicBlacklist" -> {
                AddressFilterInfo filter = adapter().addressFilterInfo();
                var values = name.equals("getPublicWhitelist") ? filter.getWhitelist() : filter.getBlacklist();
                // Hidden entries are dropped, so a public list can be shorter than the stored one.
                yield new Object[]{values.stream().filter(AddressFilterInfo.HiddenAddress::isVisible)
                        .map(address -> address.address().toList()).toList()};
            }
            case "addToWhitelist", "addToBlacklist", "removeFromWhitelist", "removeFromBlacklist" -> {
                JourneyGate target = adapter();
                AddressFilterInfo filter = target.addressFilterInfo();
                // The address is checked by address() before any list change; the optional second
                // argument, default true, is passed only to the add calls.
                Address.Immutable address = new Address.Immutable(address(args, 0));
                boolean result = switch (name) {
                    case "addToWhitelist" -> filter.addToWhitelist(address, args.optBoolean(1, true));
                    case "addToBlacklist" -> filter.addToBlacklist(address, args.optBoolean(1, true));
                    case "removeFromWhitelist" -> filter.removeFromWhitelist(address);
                    default -> filter.removeFromBlacklist(address);
                };
                target.interfaceConfigurationChanged();
                yield new Object[]{result};
            }
            case "clearWhitelist", "clearBlacklist" -> {
                JourneyGate target = adapter();
                if (name.equals("clearWhitelist")) target.addressFilterInfo().clearWhitelist();
                else target.addressFilterInfo().clearBlacklist();
                target.interfaceConfigurationChanged();
                yield new Object[]{name.equals("clearWhitelist") ? "Whitelist cleared" : "Blacklist cleared"};
            }
            // Returns nil to Lua when no iris is fitted, otherwise the registry id of the iris
            // item.
            case "getIris" -> new Object[]{gate.irisInfo().hasIris() ? BuiltInRegistries.ITEM.getKey(gate.irisInfo().getIris().getItem()).toString() : null};
            case "getIrisProgress" -> new Object[]{gate.irisInfo().getIrisProgress()};
            case "getIrisProgressPercentage" -> new Object[]{gate.irisInfo().checkIrisState()};
            case "getIrisDurability" -> new Object[]{gate.irisInfo().getIrisDurability()};
            case "getIrisMaxDurability" -> new Object[]{gate.irisInfo().getIrisMaxDurability()};
            // All three commands go through GateIrisControls together with the interface entity;
            // stopIris sends the idle motion.
            case "closeIris", "openIris", "stopIris" -> new Object[]{GateIrisControls.command(interfaceEntity, gate,
                    switch (name) { case "closeIris" -> IrisInfo.IrisMotion.CLOSING_COMPUTER;
                                   case "openIris" -> IrisInfo.IrisMotion.OPENING_COMPUTER;
                                   default -> IrisInfo.IrisMotion.IDLE; })};
            default -> throw new LuaException("Method is not supported by this gate");
        };
    }

    /**
     * Outgoing connections report the local dial address. An incoming gate asks the network
     * connection for the dialing gate's address as seen from this gate's region and address type,
     * extended with the point of origin. Without a connection it falls back to the peer's
     * 9-chevron address, and to an empty list when there is no peer either.
     */
    private List<Integer> connectedAddress() {
        if (!gate.interfaceConnected()) return List.of();
        if (!gate.incoming()) return list(gate.dialAddress().symbols());
        JourneyGate localGate = adapter();
        StargateConnection connection = localGate.connectionId() == null ? null
                : StargateNetwork.get(localGate.getServer()).getConnection(localGate.connectionId());
        if (connection != null)
            return Address.Immutable.extendWithPointOfOrigin(connection.getDialingStargate()
                    .getConnectionAddress(localGate.getAddressRegion(), localGate.getAddress().getType())).toList();
        GateBlockEntity peer = GateNetwork.peer(gate);
        return peer == null ? List.of() : JourneyNetworkBridge.register(peer).get9ChevronAddress().toList();
    }

    private boolean hasDhd() { return gate.hasController(); }
}
