/*
 * Registers a command that sets a shared flag, and while that flag is true two highest-priority
 * handlers keep players alive. The damage handler shrinks any hit that would use up the value read
 * into health. The death handler cancels player deaths that still happen.
 */
package local.codex.immortalplayers;

import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(ImmortalPlayers.MOD_ID)
public final class ImmortalPlayers {
    public static final String MOD_ID = "immortal_players";
    /**
     * Starts false, so both handlers return at once until the command sets it true; volatile
     * because it is written from a command and read from event handlers.
     */
    private static volatile boolean enabled;

    public ImmortalPlayers() {
        // Registering the instance is what makes its three non-static subscriber methods receive
        // events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("immortal")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes(context -> {
                                    enabled = BoolArgumentType.getBool(context, "enabled");
                                    String state = enabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() -> Component.m_237113_("Player immortality " + state + "."), true);
                                    // Returns 1 as the success count for the command.
                                    return 1;
                                }))
        );
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void clampLethalDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || !enabled) {
            return;
        }

        // Lethal hits leave the player with half a heart instead.
        float health = player.m_21223_();
        // A hit counts as lethal when the amount reaches or passes health. For example, health 3.0
        // and damage 5.0 give 2.5, which leaves 0.5.
        if (event.getAmount() >= health) {
            // The max keeps the amount from going negative. For example, health 0.3 gives max(0,
            // -0.2) = 0.
            event.setAmount(Math.max(0.0F, health - 0.5F));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void preventDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player) || !enabled) {
            return;
        }

        // Cancelling stops the death; the player is then given the same 0.5 the damage clamp aims
        // to leave.
        event.setCanceled(true);
        player.m_21153_(0.5F);
        player.m_20095_();
    }
}
