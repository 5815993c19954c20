/*
 * Keeps several matrices per bone of a skeleton: the rest pose, an editable local, a lazily
 * rebuilt global (parent global times local), the inverse of the rest global, and a deform (global
 * times that inverse). Setters mark a bone dirty, and getGlobal or getDeform walk up the parent
 * chain to recompute only what is stale. Parent indices are one-based, with zero or less meaning a
 * root, and a parent must come before its children in bone order. The updater replaces each
 * animated bone's local with its pose times the sampled channel transform.
 */
package net.jalvovel.engine.model;

import net.jalvovel.engine.Animated;
import net.jalvovel.engine.animation.AnimationMapping;
import net.jalvovel.engine.animation.ChannelTransform;
import net.jalvovel.math.Mat4;
import net.jalvovel.mosaic.Skeleton;
import net.jalvovel.mosaic.Transform;

public final class BoneStates {
	
	private final static class Transforms {
		final float[] pose = new float[16];
		final float[] local = new float[16];
		final float[] global = new float[16];
		final float[] bind = new float[16];
		final float[] deform = new float[16];
		
		/**
		 * 1 means local or the parent's global changed and global is stale; (byte)0xFF is -1,
		 * meaning global is current but deform is not; 0 means deform is current too.
		 */
		byte dirty = 0;
		
		Transforms() {
			Mat4.identity(pose);
			Mat4.identity(local);
			Mat4.identity(global);
			Mat4.identity(bind);
			Mat4.identity(deform);
		}
	}
	
	private final Skeleton skeleton;
	
	private final Transforms[] transforms;
	
	/**
	 * Globals are built in bone order, reading the parent's global that an earlier pass of the
	 * loop already filled in. bind is the inverse of the rest global, so deform is identity at
	 * rest. Setting dirty to -1 makes the first getDeform compute deform.
	 */
	public BoneStates(Skeleton skeleton) {
		this.skeleton = skeleton;
		transforms = new Transforms[this.skeleton.bones()];
		for(int i = 0; i < transforms.length; i++) {
			Skeleton.Bone bone = this.skeleton.bone(i);
			Transforms t = new Transforms();
			transforms[i] = t;
			Transform transform = bone.transform();
			Mat4.translateRotateScale(t.pose,
					transform.position(), transform.rotation(),
					transform.scale());
			Mat4.copy(t.local, t.pose);
			if(bone.parent() > 0)
				Mat4.multiply(t.global,
						transforms[bone.parent() - 1].global,
						t.local);
			else
				Mat4.copy(t.global, t.local);
			Mat4.invert(t.bind, t.global);
			t.dirty = (byte)0xFF;
		}
	}
	
	public int bones() {
		return skeleton.bones();
	}
	public String bone(int index) {
		return skeleton.bone(index).name();
	}
	
	public void getPose(int index, float[] m) {
		Mat4.copy(m, transforms[index].pose);
	}
	
	public void getLocal(int index, float[] m) {
		Mat4.copy(m, transforms[index].local);
	}
	public void setLocal(int index, float[] m) {
		Transforms t = transforms[index];
		t.dirty = 1;
		Mat4.copy(t.local, m);
	}
	
	/**
	 * Walks up through the parents: a bone's global is stale if it or any ancestor has dirty 1.
	 * The walk stops at index -1, which is a root's parent minus one.
	 */
	private boolean isGlobalDirty(int index) {
		return index >= 0 && (transforms[index].dirty > 0 ||
				isGlobalDirty(skeleton.bone(index).parent() - 1));
	}
	private float[] updateGlobal(int index) {
		Transforms t = transforms[index];
		if(isGlobalDirty(index)) {
			int parent = skeleton.bone(index).parent();
			if(parent > 0) {
				float[] p = updateGlobal(parent - 1);
				Mat4.multiply(t.global, p, t.local);
			}
			else
				Mat4.copy(t.global, t.local);
			t.dirty = (byte)0xFF;
			// Children come after their parent; their globals now rest on a new one.
			for(int i = index + 1; i < transforms.length; i++)
				if(skeleton.bone(i).parent() - 1 == index)
					transforms[i].dirty = 1;
		}
		return t.global;
	}
		
	public void getGlobal(int index, float[] m) {
		Mat4.copy(m, updateGlobal(index));
	}
	/**
	 * Stores local as inverse(parent global) times m, so the next global rebuild gives back m. It
	 * reads the parent's stored global as it stands.
	 */
	public void setGlobal(int index, float[] m) {
		Transforms t = transforms[index];
		int parent = skeleton.bone(index).parent();
		if(parent > 0) {
			// t.global serves as scratch space for the inverse parent transform
			Mat4.invert(t.global, transforms[parent - 1].global);
			Mat4.multiply(t.local, t.global, m);
		}
		else
			Mat4.copy(transforms[index].local, m);
		t.dirty = 1;
	}
	
	/**
	 * Rebuilds deform only when this bone or an ancestor changed, then marks the bone fully
	 * current.
	 */
	public void getDeform(int index, float[] m) {
		Transforms t = transforms[index];
		if(t.dirty != 0 || isGlobalDirty(index))
			Mat4.multiply(t.deform, updateGlobal(index), t.bind);
		Mat4.copy(m, t.deform);
		t.dirty = 0;
	}
	
	public Animated updater(AnimationMapping animation) {
		return updater(animation, false);
	}
	public Animated updater(final AnimationMapping animation, boolean linear) {
		return updater(animation.transforms(new AnimationMapping.Uniforms() {
			@Override
			public int count() {
				return skeleton.bones();
			}
			@Override
			public String name(int index) {
				return skeleton.bone(index).name();
			}
		}, linear));
	}
	
	private Animated updater(final ChannelTransform[] animations) {
		return new Animated() {
			final float[] pose = new float[16];
			final float[] local = new float[16];
			
			@Override
			public void update(Progress progress) {
				for(int i = 0; i < transforms.length; i++) {
					ChannelTransform animation = animations[i];
					if(animation != null) {
						getPose(i, pose);
						animation.sample(progress.of(
								skeleton.bone(i).name()), local);
						// The sample is applied relative to the rest pose: local = pose × sample.
						Mat4.multiply(local, pose, local);
						setLocal(i, local);
					}
				}
			}
		};
	}
}
