// Stand-in for the Bukkit API's PlayerAnimationEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private final PlayerAnimationType animationType;

    public PlayerAnimationEvent(Player player, PlayerAnimationType animationType) { super(player); this.animationType = animationType; }

    public PlayerAnimationType getAnimationType() { return animationType; }
}
