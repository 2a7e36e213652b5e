// Stand-in for the game's Screenshot: saves the render target as a PNG under the game folder's screenshots/.
// No renderer runs here, so the image is a blank placeholder of the target's size.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class Screenshot {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    public static void grab(Path gameDirectory, RenderTarget target, Consumer<Component> messageConsumer) {
        try {
            Path folder = Files.createDirectories(gameDirectory.resolve("screenshots"));
            String base = NAME.format(LocalDateTime.now());
            Path file = folder.resolve(base + ".png");
            for (int i = 1; Files.exists(file); i++) file = folder.resolve(base + "_" + i + ".png");
            ImageIO.write(new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
            // A plain file name here; the game passes an underlined name that opens the file when
            // clicked.
            messageConsumer.accept(Component.translatable("screenshot.success", file.getFileName().toString()));
        } catch (IOException exception) {
            messageConsumer.accept(Component.translatable("screenshot.failure", exception.getMessage()));
        }
    }
}
