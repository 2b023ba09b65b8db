/*
 * Reaches the Mekanism chemical API only through reflection, so it holds no compile-time reference
 * to Mekanism types. The first use loads the chemical stack, handler and action classes and the
 * chemical capabilities, and each later call goes through a cache of looked-up methods. The block
 * entity's two chemical slots, input at index 0 and output at index 1, are exposed to pipes
 * through a dynamic proxy of the handler interface. Item containers are filled from or drained
 * into through the same slots. Recipe helpers read the activating recipe type's input and output,
 * and the activator rate comes from Mekanism's config.
 */
package com.welbelix.sgjourney_mobs.neutron;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class MekanismBridge {
    /**
     * Reflected methods keyed by owner class name, method name and parameter types, so each lookup
     * happens once per key; a ConcurrentHashMap makes computeIfAbsent atomic per key.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    private static Class<?> stackType;
    private static Class<?> handlerType;
    private static Class<?> actionType;
    private static Object empty;
    private static Object execute;
    private static Object simulate;
    private static ItemCapability<Object, Void> itemCapability;
    static BlockCapability<Object, Direction> blockCapability;
    /**
     * Set only after every field above is filled, so if any lookup throws it stays false and the
     * next call to init() tries again.
     */
    private static boolean initialized;

    /**
     * Loads the Mekanism classes and constants once; entry points that use stackType, handlerType,
     * actionType or the capabilities call it first. A missing class or field becomes an
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static synchronized void init() {
        if (initialized) return;
        try {
            stackType = Class.forName("mekanism.api.chemical.ChemicalStack");
            handlerType = Class.forName("mekanism.api.chemical.IChemicalHandler");
            actionType = Class.forName("mekanism.api.Action");
            empty = stackType.getField("EMPTY").get(null);
            execute = actionType.getField("EXECUTE").get(null);
            simulate = actionType.getField("SIMULATE").get(null);
            Object multi = Class.forName("mekanism.common.capabilities.Capabilities").getField("CHEMICAL").get(null);
            // The capability holder's block() and item() are zero-argument instance methods, so
            // call() resolves them on the holder's runtime class.
            blockCapability = (BlockCapability<Object, Direction>) call(multi, "block", new Class<?>[0]);
            itemCapability = (ItemCapability<Object, Void>) call(multi, "item", new Class<?>[0]);
            initialized = true;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Unsupported Mekanism chemical API", ex);
        }
    }

    /**
     * Invokes a public method by name on an instance, or statically when target is a Class. The
     * key includes the parameter types, so overloads stay separate. A method that cannot be found
     * surfaces as an IllegalStateException, and computeIfAbsent stores nothing in that case.
     */
    static Object call(Object target, String method, Class<?>[] types, Object... args) {
        try {
            Class<?> owner = target instanceof Class<?> c ? c : target.getClass();
            String key = owner.getName() + ":" + method + Arrays.toString(types);
            Method m = METHODS.computeIfAbsent(key, k -> {
                try {
                    return owner.getMethod(method, types);
                } catch (NoSuchMethodException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            return m.invoke(target instanceof Class<?> ? null : target, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Mekanism API call: " + method, ex);
        }
    }

    public static void register(RegisterCapabilitiesEvent event) {
        init();
        // The chemical block capability of every activator block entity is answered by that
        // entity's chemicalHandler for the queried side.
        event.registerBlockEntity(blockCapability, NeutronRegistration.ENTITY,
                (blockEntity, side) -> blockEntity.chemicalHandler(side));
    }

    public static Object empty() {
        init();
        return empty;
    }

    public static long amount(Object s) {
        return ((Number) call(s, "getAmount", new Class<?>[0])).longValue();
    }

    /**
     * Clamps negative amounts to 0, so sized(s, -5) gives a zero-amount stack of the same
     * chemical.
     */
    public static Object sized(Object s, long n) {
        return call(s, "copyWithAmount", new Class<?>[]{long.class}, Math.max(0L, n));
    }

    /**
     * ChemicalStack's static comparator needs stackType for its signature, hence the init() first.
     */
    public static boolean same(Object a, Object b) {
        init();
        return (Boolean) call(stackType, "isSameChemical", new Class<?>[]{stackType, stackType}, a, b);
    }

    public static int color(Object s) {
        return (Integer) call(s, "getChemicalColorRepresentation", new Class<?>[0]);
    }

    public static Component name(Object s) {
        // A zero amount shows the mod's own empty label instead of asking Mekanism for the
        // chemical's name.
        return amount(s) == 0 ? Component.translatable("gui.sgjourney_mobs.neutron.empty")
                : (Component) call(s, "getTextComponent", new Class<?>[0]);
    }

    public static Tag save(Object s, HolderLookup.Provider p) {
        // Pairs with load(): saveOptional and parseOptional form the NBT round trip for a stored
        // stack.
        return (Tag) call(s, "saveOptional", new Class<?>[]{HolderLookup.Provider.class}, p);
    }

    public static Object load(CompoundTag tag, HolderLookup.Provider p) {
        init();
        return call(stackType, "parseOptional", new Class<?>[]{HolderLookup.Provider.class, CompoundTag.class}, p, tag);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<RecipeHolder<?>> recipes(Level l) {
        // The activating recipe type is looked up by id at runtime; when the registry has no such
        // entry, the result is an empty list rather than an error.
        RecipeType type = BuiltInRegistries.RECIPE_TYPE.get(ResourceLocation.fromNamespaceAndPath("mekanism", "activating"));
        return type == null ? List.of() : l.getRecipeManager().getAllRecipesFor(type);
    }

    public static boolean accepts(Object recipe, Object input) {
        // The ingredient decides by chemical type only; the amount per operation comes from
        // needed().
        Object ingredient = call(recipe, "getInput", new Class<?>[0]);
        return (Boolean) call(ingredient, "testType", new Class<?>[]{stackType}, input);
    }

    public static long needed(Object recipe, Object input) {
        return ((Number) call(call(recipe, "getInput", new Class<?>[0]), "getNeededAmount", new Class<?>[]{stackType}, input))
                .longValue();
    }

    public static Object output(Object recipe, Object input) {
        return call(recipe, "getOutput", new Class<?>[]{stackType}, input);
    }

    public static int rate() {
        init();
        try {
            Object general = Class.forName("mekanism.common.config.MekanismConfig").getField("general").get(null);
            Object config = general.getClass().getField("maxSolarNeutronActivatorRate").get(general);
            // The configured rate is clamped to 1..1024, so a configured 0 gives 1 and 5000 gives
            // 1024.
            return Math.max(1, Math.min(1024, ((Number) call(config, "get", new Class<?>[0])).intValue()));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Mekanism activator rate unavailable", ex);
        }
    }

    // Tank 0 is the input tank, tank 1 the output tank.
    public static Object handler(NeutronBlockEntity b, Direction side) {
        init();
        // Default interface methods run their own bodies through invokeDefault, and those in turn
        // call the abstract methods answered below. Any other abstract method throws
        // UnsupportedOperationException.
        return Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[]{handlerType}, (proxy, m, args) -> {
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
            // Methods whose first argument is an Integer take a tank index. Otherwise the index is
            // -1, which every tank case rejects.
            int tank = args != null && args.length > 0 && args[0] instanceof Integer i ? i : -1;
            return switch (m.getName()) {
                case "getChemicalTanks" -> 2;
                case "getChemicalInTank" -> tank >= 0 && tank < 2 ? sized(b.chemicals[tank], amount(b.chemicals[tank])) : empty();
                case "getChemicalTankCapacity" -> tank >= 0 && tank < 2 ? NeutronBlockEntity.CHEMICAL_CAPACITY : 0L;
                // Only the input tank on an input side is valid, and only for chemicals the block
                // entity accepts.
                case "isValid" -> tank == 0 && b.inputSide(side) && b.accepts(args[1]);
                case "setChemicalInTank" -> {
                    if (tank == 0 && b.inputSide(side) && b.accepts(args[1])) {
                        // Direct sets are clamped to capacity, and they do nothing when the tank,
                        // side or chemical is wrong.
                        b.chemicals[0] = sized(args[1], Math.min(NeutronBlockEntity.CHEMICAL_CAPACITY, amount(args[1])));
                        b.changed();
                    }
                    yield null;
                }
                case "insertChemical" -> {
                    Object incoming = args[1];
                    long n = amount(incoming);
                    // A refused insert returns the whole incoming amount as the remainder.
                    if (tank != 0 || !b.inputSide(side) || n == 0 || !b.accepts(incoming)) yield sized(incoming, n);
                    Object current = b.chemicals[0];
                    // A non-empty tank only takes more of the same chemical; a different one is
                    // refused whole.
                    if (amount(current) > 0 && !same(current, incoming)) yield sized(incoming, n);
                    // Room is capacity minus stored. If the capacity were 1000 with 900 stored, an
                    // offer of 250 gives added 100 and a remainder of 150.
                    long added = Math.min(n, NeutronBlockEntity.CHEMICAL_CAPACITY - amount(current));
                    // The action is compared by identity with the EXECUTE constant. A simulated
                    // call computes the same remainder but leaves the tank untouched.
                    if (args[2] == execute && added > 0) {
                        b.chemicals[0] = sized(incoming, amount(current) + added);
                        b.changed();
                    }
                    yield sized(incoming, n - added);
                }
                case "extractChemical" -> {
                    long n = (Long) args[1];
                    // Only the output tank on an output side can be drained.
                    if (tank != 1 || !b.outputSide(side) || n <= 0) yield empty();
                    Object current = b.chemicals[1];
                    long removed = Math.min(n, amount(current));
                    // A request of 300 from a tank holding 120 returns 120, and an empty tank
                    // returns a zero-amount stack.
                    Object out = sized(current, removed);
                    if (args[2] == execute && removed > 0) {
                        b.chemicals[1] = sized(current, amount(current) - removed);
                        b.changed();
                    }
                    yield out;
                }
                // Equality and hashing are by identity of the proxy object.
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "GoauldNeutronChemicalHandler";
                default -> throw new UnsupportedOperationException(m.getName());
            };
        });
    }

    /**
     * Resolves the method on the handler interface type rather than on the handler's runtime
     * class, with no caching.
     */
    private static Object hcall(Object handler, String name, Class<?>[] signature, Object... args) {
        try {
            Method m = handlerType.getMethod(name, signature);
            return m.invoke(handler, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Chemical transfer: " + name, ex);
        }
    }

    /**
     * Scans the item's tanks and moves chemical from the first one whose contents are accepted and
     * match the input tank, taking at most the free room. Returns true as soon as any amount
     * moves, so one call takes from at most one item tank.
     */
    public static boolean fillFromItem(NeutronBlockEntity b, ItemStack item) {
        init();
        Object h = item.getCapability(itemCapability);
        if (h == null) return false;
        int count = (Integer) hcall(h, "getChemicalTanks", new Class<?>[0]);
        for (int i = 0; i < count; i++) {
            Object offered = hcall(h, "getChemicalInTank", new Class<?>[]{int.class}, i);
            // Skips empty tanks and rejected chemicals, and skips a different chemical when the
            // input tank is not empty.
            if (amount(offered) == 0 || !b.accepts(offered) || amount(b.chemicals[0]) > 0 && !same(offered, b.chemicals[0])) continue;
            long room = NeutronBlockEntity.CHEMICAL_CAPACITY - amount(b.chemicals[0]);
            // A full input tank ends the scan at once, since no later tank could fit either.
            if (room <= 0) return false;
            Object got = hcall(h, "extractChemical", new Class<?>[]{int.class, long.class, actionType}, i,
                    Math.min(room, amount(offered)), execute);
            long n = amount(got);
            if (n > 0) {
                // Rebuilt from what was actually extracted, which may be less than requested.
                b.chemicals[0] = sized(got, amount(b.chemicals[0]) + n);
                b.changed();
                return true;
            }
        }
        return false;
    }

    public static boolean drainToItem(NeutronBlockEntity b, ItemStack item) {
        init();
        Object h = item.getCapability(itemCapability);
        return h != null && sendOutput(b, h);
    }

    /**
     * Offers the whole output tank with EXECUTE and keeps only the remainder. Holding 500 against
     * a target that takes 200 leaves 300. A target that takes nothing returns false with no
     * change.
     */
    public static boolean sendOutput(NeutronBlockEntity b, Object h) {
        if (amount(b.chemicals[1]) == 0) return false;
        Object offered = sized(b.chemicals[1], amount(b.chemicals[1]));
        Object left = hcall(h, "insertChemical", new Class<?>[]{stackType, actionType}, offered, execute);
        long moved = amount(b.chemicals[1]) - amount(left);
        if (moved <= 0) return false;
        // Keeps the stored chemical and sets its amount to the remainder's amount.
        b.chemicals[1] = sized(b.chemicals[1], amount(left));
        b.changed();
        return true;
    }
}
