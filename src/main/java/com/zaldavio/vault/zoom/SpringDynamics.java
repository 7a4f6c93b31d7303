package com.zaldavio.vault.zoom;

/**
 * One animated value of the zoom view (a pan offset, the rotation or the fit factor). Inside
 * [mMinPosition, mMaxPosition] it coasts and friction slows it down; outside, a damped spring
 * pulls it back to the nearest limit. The view reads and writes the fields directly and calls
 * update once per frame.
 */
public class SpringDynamics {
    /**
     * Frames further apart than this are advanced by this much only, so a stall does not throw
     * the value far past its target.
     */
    private static final long MAX_TIMESTEP_MS = 50;

    public float mPosition;
    /**
     * Units per second.
     */
    public float mVelocity;
    public float mMinPosition;
    public float mMaxPosition;

    private float mFriction;
    private float mStiffness;
    private float mDamping;
    private long mLastTime;

    /**
     * @param friction the rate (per second) at which velocity decays inside the limits
     */
    public void setFriction(float friction) {
        mFriction = friction;
    }

    /**
     * @param stiffness the spring constant pulling the value back to its limits
     * @param dampingRatio 1 for a critically damped spring, which returns without overshooting
     */
    public void setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDamping = dampingRatio * 2 * (float) Math.sqrt(stiffness);
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    /**
     * Sets position and velocity as of the time now, in milliseconds. A NaN position is stored
     * as is; the view takes it as a request to reset the value.
     */
    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    /**
     * Advances the motion to the time now, in milliseconds.
     */
    public void update(long now) {
        float dt = Math.min(now - mLastTime, MAX_TIMESTEP_MS) / 1000f;
        mLastTime = now;

        float acceleration;
        float distanceToLimit = getDistanceToLimit();
        if (distanceToLimit != 0) {
            acceleration = distanceToLimit * mStiffness - mVelocity * mDamping;
        } else {
            acceleration = -mVelocity * mFriction;
        }
        // Semi-implicit Euler: the new velocity moves the position, which keeps the stiff
        // springs stable at frame-sized steps.
        mVelocity += acceleration * dt;
        mPosition += mVelocity * dt;
    }

    /**
     * True when the value moves slower than velocityTolerance and lies within its limits give or
     * take positionTolerance.
     */
    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        boolean standingStill = Math.abs(mVelocity) < velocityTolerance;
        boolean withinLimits = mPosition - positionTolerance < mMaxPosition
                && mPosition + positionTolerance > mMinPosition;
        return standingStill && withinLimits;
    }

    /**
     * Signed distance from the position to the limit it has passed, or 0 within the limits.
     */
    private float getDistanceToLimit() {
        if (mPosition > mMaxPosition) {
            return mMaxPosition - mPosition;
        } else if (mPosition < mMinPosition) {
            return mMinPosition - mPosition;
        }
        return 0;
    }
}
