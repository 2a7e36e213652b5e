/*
 * Checks ReflectivityConfig lookup precedence: exact block id, then block tag, then sound type,
 * then the default value. It registers four blocks, tags two of them and writes a file holding an
 * id entry, a tag entry, a malformed line and a bad sound type value. It then loads the file and
 * checks both the lookups and the parsed snapshot. The file on disk must keep the line that was
 * skipped.
 */
package com.brivenia.soundphysics.config;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaterialConfigTest {
    @TempDir
    Path folder;

    @Test
    void blockIdThenTagThenSoundTypeThenDefault() throws Exception {
        Block marble = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("test:marble"), new Block(Shapes.block(), SoundType.STONE));
        Block slate = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("test:slate"), new Block(Shapes.block(), SoundType.STONE));
        Block granite = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("test:granite"), new Block(Shapes.block(), SoundType.STONE));
        Block sponge = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("test:sponge"), new Block(Shapes.block(), new SoundType(1.0F, 1.0F)));
        // marble is in the tag as well, so its own id entry of 2.0 has to win over the tag's 1.75.
        BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK, ResourceLocation.parse("test:polished")), marble, slate);
        Path file = folder.resolve("reflectivity.properties");
        // In properties syntax, \: escapes the colon and \# escapes the leading hash, so that line
        // is read as the tag key #test:polished rather than as a comment.
        Files.writeString(file, "test\\:marble=2.0\n\\#test\\:polished=1.75\nnot a value=x\nWOOL=-1\n");

        ReflectivityConfig config = new ReflectivityConfig(file);

        assertEquals(2.0F, config.getBlockDefinitionValue(marble.defaultBlockState()));
        assertEquals(1.75F, config.getBlockDefinitionValue(slate.defaultBlockState()));
        // granite has no id or tag entry, so its STONE sound type supplies 1.5.
        assertEquals(1.5F, config.getBlockDefinitionValue(granite.defaultBlockState()));
        // A newly built SoundType has no entry of its own, so the configured default applies.
        assertEquals(config.getDefaultValue(), config.getBlockDefinitionValue(sponge.defaultBlockState()));
        // Bad entries are skipped; the shipped WOOL default stays.
        assertEquals(0.1F, config.snapshot().soundTypes().get(SoundType.WOOL));
        assertFalse(config.snapshot().definitions().keySet().stream().anyMatch(d -> d.getConfigString().contains("value")));
        // Loading skips the bad line but leaves it in the file.
        assertTrue(Files.readString(file).contains("not a value"));
    }
}
