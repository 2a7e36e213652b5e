/*
 * Treats a structural aperture as a set of parallelogram patches. Each patch pairs a frame in
 * acoustic-space coordinates with a frame in world coordinates through the same (u,v) parameters.
 * Projecting a point finds the clamped (u,v) on every patch and keeps the closest result, with
 * ties going to the smaller key, then reads both frames at those parameters. reproject rebuilds
 * the world frames from the scene and carries the anchor along.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticScene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Geometry-derived route constraint for a structural aperture mouth, made of patches sorted by stable key. */
public record ApertureMouthConstraint(
        String structuralApertureId,
        List<ApertureMouthConstraint.WorldPatch> patches,
        Vec3 anchor
){
    /**
     * Squared tolerance, so a point within 1e-4 blocks of a patch counts as on the surface.
     */
    private static final double SURFACE_EPSILON_SQUARED=1.0e-8D;
    public ApertureMouthConstraint{
        structuralApertureId=structuralApertureId==null?"unknown":structuralApertureId;
        // Sorting by stable key keeps the patch order independent of input order; the list is
        // copied into an unmodifiable one.
        patches=patches==null?List.of():patches.stream().sorted(Comparator.comparing(WorldPatch::stableKey)).toList();
        anchor=anchor==null?Vec3.ZERO:anchor;
    }
    public boolean available(){ return !patches.isEmpty(); }
    public Projection projectWorld(Vec3 world){
        Projection best=null;
        for(var patch:patches){ var candidate=patch.projectWorld(world); if(better(candidate,best,false)) best=candidate; }
        // With no patches the result has key "none", infinite distance and the anchor as its world
        // position, so callers should check available() first.
        return best==null?new Projection("none",Vec3.ZERO,anchor,Double.POSITIVE_INFINITY,false):best;
    }
    public Projection projectLocal(Vec3 local){
        Projection best=null;
        for(var patch:patches){ var candidate=patch.projectLocal(local); if(better(candidate,best,true)) best=candidate; }
        return best==null?new Projection("none",local,anchor,Double.POSITIVE_INFINITY,false):best;
    }
    public boolean containsWorld(Vec3 world){ return projectWorld(world).distanceSquared()<=SURFACE_EPSILON_SQUARED; }
    /**
     * The local projection's distanceSquared is measured in local space, so this is the same test
     * as containsWorld applied in the local frame.
     */
    public boolean containsLocal(Vec3 local){ var p=projectLocal(local); return p.localPosition.distanceToSqr(local)<=SURFACE_EPSILON_SQUARED; }
    public ApertureMouthConstraint withAnchor(Vec3 value){ return new ApertureMouthConstraint(structuralApertureId,patches,value); }
    /** Recomputes the world-space patches from the scene; null if any patch corner can no longer be placed. */
    @Nullable public ApertureMouthConstraint reproject(AcousticScene scene){
        if(scene==null) return null;
        var source=new ArrayList<WorldPatch>(patches.size());
        for(var p:patches){
            // Maps three corners (origin, origin+U, origin+V) and takes the world edge vectors as
            // differences, so moving or rotating spaces keep the patch shape.
            var pa=scene.toWorldPosition(p.acousticSpaceId(),p.localOrigin()); var pu=scene.toWorldPosition(p.acousticSpaceId(),p.localOrigin().add(p.localU())); var pv=scene.toWorldPosition(p.acousticSpaceId(),p.localOrigin().add(p.localV()));
            if(pa==null||pu==null||pv==null) return null;
            source.add(new WorldPatch(p.stableKey(),p.acousticSpaceId(),p.listenerNormal(),p.localOrigin(),p.localU(),p.localV(),pa,pu.subtract(pa),pv.subtract(pa)));
        }
        // The anchor is first turned into local coordinates using the old world frames, then
        // mapped back through the new ones, so it moves with the geometry.
        var anchorLocal=projectWorld(anchor).localPosition();
        var anchorWorld=source.isEmpty()?anchor:new ApertureMouthConstraint(structuralApertureId,source,anchor).projectLocal(anchorLocal).worldPosition();
        return new ApertureMouthConstraint(structuralApertureId,source,anchorWorld);
    }
    private static boolean better(Projection first,Projection second,boolean local){
        if(second==null) return true;
        double a=local?first.localDistanceSquared():first.distanceSquared(), b=local?second.localDistanceSquared():second.distanceSquared();
        // Distances within 1e-12 count as equal and fall to the key. For example, two patches both
        // at 0.5 with keys "a" and "b" give "a".
        if(a+1.0e-12D<b)return true; if(a>b+1.0e-12D)return false; return first.patchKey().compareTo(second.patchKey())<0;
    }
    public record WorldPatch(String stableKey,String acousticSpaceId,Direction listenerNormal,Vec3 localOrigin,Vec3 localU,Vec3 localV,Vec3 worldOrigin,Vec3 worldU,Vec3 worldV){
        public WorldPatch{stableKey=stableKey==null?"unknown":stableKey;acousticSpaceId=acousticSpaceId==null?"unknown":acousticSpaceId;listenerNormal=listenerNormal==null?Direction.NORTH:listenerNormal;Objects.requireNonNull(localOrigin,"localOrigin");Objects.requireNonNull(localU,"localU");Objects.requireNonNull(localV,"localV");Objects.requireNonNull(worldOrigin,"worldOrigin");Objects.requireNonNull(worldU,"worldU");Objects.requireNonNull(worldV,"worldV");}
        /**
         * Each axis parameter is the dot product over the squared axis length, clamped to [0,1].
         * For worldU=(2,0,0) and an offset of (3,0,0), u=6/4=1.5 is clamped to 1, so the surface
         * point stays on the patch edge.
         */
        private Projection projectWorld(Vec3 target){double u=parameter(target.subtract(worldOrigin),worldU),v=parameter(target.subtract(worldOrigin),worldV);var surface=worldOrigin.add(worldU.scale(u)).add(worldV.scale(v));var localSurface=localOrigin.add(localU.scale(u)).add(localV.scale(v));return new Projection(stableKey,localSurface,surface,target.distanceToSqr(surface),target.distanceToSqr(surface)<=SURFACE_EPSILON_SQUARED);}
        private Projection projectLocal(Vec3 target){double u=parameter(target.subtract(localOrigin),localU),v=parameter(target.subtract(localOrigin),localV);var surface=localOrigin.add(localU.scale(u)).add(localV.scale(v));var worldSurface=worldOrigin.add(worldU.scale(u)).add(worldV.scale(v));return new Projection(stableKey,surface,worldSurface,target.distanceToSqr(surface),target.distanceToSqr(surface)<=SURFACE_EPSILON_SQUARED);}
        /**
         * A degenerate axis of squared length at most 1e-12 contributes nothing, which avoids
         * dividing by near-zero.
         */
        private static double parameter(Vec3 delta,Vec3 axis){double m=axis.lengthSqr();if(m<=1.0e-12D)return 0; return Mth.clamp(delta.dot(axis)/m,0,1);}
    }
    /**
     * Both distances come from one stored field, whose frame depends on which projection method
     * built the record.
     */
    public record Projection(String patchKey,Vec3 localPosition,Vec3 worldPosition,double distanceSquared,boolean alreadyOnSurface){private double localDistanceSquared(){return this.distanceSquared;}}
}
