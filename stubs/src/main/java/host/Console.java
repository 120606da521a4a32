// The console host: a short example doing the host's part (not part of the plugin). It starts the NPC
// AI stand-in, a world and one player (from Bedrock with the argument "bedrock"), enables the plugin
// from plugin.yml in an emptied run folder, then reads lines: /... a command, click <npc>, tp x y z,
// entities, a form's answer while a form is shown (an empty line closes it), anything else chat.
// It prints what the player sees.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;

public final class Console {
    public static void main(String[] args) throws Exception {
        boolean bedrock = args.length > 0 && args[0].equals("bedrock");
        File run = new File("run");
        if (run.exists()) {
            try (var files = Files.walk(run.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        AiService ai = AiService.start(8765);
        StandInServer server = new StandInServer();
        if (bedrock) server.floodgate();
        AtomicReference<Form> shown = new AtomicReference<>();
        FloodgateApi.getInstance().showFormsWith((id, form) -> {
            shown.set(form);
            System.out.println("[form] " + form);
        });
        Player player = server.join("Steve", bedrock, System.out::println);
        server.enable(new File(run, "plugins/BrireNor"));
        System.out.println("BrireNor enabled; its data folder is run/plugins/BrireNor. "
                + "You are Steve" + (bedrock ? " (Bedrock)" : "") + " at 0 64 0.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            Form form = shown.getAndSet(null);
            if (form != null) {
                form.answer(line.isBlank() ? null : line);
            } else if (line.startsWith("/")) {
                server.command(player, line.substring(1));
            } else if (line.startsWith("click ")) {
                String name = line.substring(6).trim();
                Entity npc = server.entities().stream()
                        .filter(e -> e instanceof Mannequin && plain(e).equalsIgnoreCase(name)).findFirst().orElse(null);
                if (npc == null) System.out.println("Nothing named " + name + " stands here.");
                else server.click(player, npc);
            } else if (line.startsWith("tp ")) {
                String[] xyz = line.substring(3).trim().split("\\s+");
                server.teleport(player, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
            } else if (line.equals("entities")) {
                server.entities().stream().filter(e -> e instanceof Mannequin)
                        .forEach(e -> System.out.println(describe((Mannequin) e)));
            } else {
                server.chat(player, line);
            }
            Thread.sleep(300);
        }
        Thread.sleep(1000);
        ai.stop();
        server.stop();
    }

    private static String plain(Entity e) {
        return e.customName() == null ? "" : PlainTextComponentSerializer.plainText().serialize(e.customName());
    }

    private static String describe(Mannequin m) {
        StringBuilder sb = new StringBuilder(plain(m));
        if (m.getDescription() != null) {
            sb.append(" [").append(PlainTextComponentSerializer.plainText().serialize(m.getDescription())).append(']');
        }
        var skin = m.getProfile() == null ? null : m.getProfile().skinPatch();
        if (skin != null) sb.append(" skin ").append(skin.body().asString()).append(' ').append(skin.model());
        sb.append(String.format(" at %.0f %.0f %.0f", m.getLocation().getX(), m.getLocation().getY(), m.getLocation().getZ()));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = m.getEquipment().getItem(slot);
            if (item == null) continue;
            sb.append("\n  ").append(slot).append(": ").append(item.getType());
            if (item.getItemMeta() instanceof LeatherArmorMeta leather && leather.getColor() != null) {
                sb.append(String.format(" dyed #%06x", leather.getColor().asRGB()));
            }
        }
        return sb.toString();
    }
}
