/*
 * Java holder for a native shared pointer. mlpPointer is the raw object address returned by get(),
 * and mlppStdSharedPointerVoid is a native handle to a shared-pointer copy that keeps that object
 * alive. reset frees the handle through deallocSharedPtr. reset(other) asks copySharedPtr for a
 * handle sharing other's object. clone and finalize are built on these two, so each Java instance
 * owns its own handle.
 */
package com.dalravia.elevationlib;

public class StdSharedPtr implements Cloneable
{
	// Fields
	private long mlpPointer;
	private long mlppStdSharedPointerVoid;
	public static final long kNullPtr = 0L;
	
	// Methods
	public StdSharedPtr()
	{
		mlpPointer = kNullPtr;
		mlppStdSharedPointerVoid = kNullPtr;
	}
	
	private StdSharedPtr(long lpPointer, long lppStdSharedPointerVoid)
	{
		mlpPointer = lpPointer;
		mlppStdSharedPointerVoid = lppStdSharedPointerVoid;
	}
	
	@Override
	public void finalize() throws Throwable
	{
		reset(); // Dispose
	}

	@Override
	public StdSharedPtr clone() throws CloneNotSupportedException
	{
		StdSharedPtr oClone = (StdSharedPtr)super.clone();
		oClone.mlppStdSharedPointerVoid = kNullPtr; // the copy takes a handle of its own
		oClone.reset(this);
		return oClone;
	}
	
	public void reset()
	{
		if(mlppStdSharedPointerVoid != kNullPtr)
		{
			deallocSharedPtr(mlppStdSharedPointerVoid);
			mlppStdSharedPointerVoid = kNullPtr;
		}
		mlpPointer = kNullPtr;
	}
	
	public void reset(StdSharedPtr oStdSharedPtr)
	{
		if(null == oStdSharedPtr || oStdSharedPtr.mlppStdSharedPointerVoid == kNullPtr)
			reset(); // Dispose
		else
		{
			// The returned handle replaces this instance's current one; the raw address is copied
			// as is.
			mlppStdSharedPointerVoid = copySharedPtr(mlppStdSharedPointerVoid, oStdSharedPtr.mlppStdSharedPointerVoid);
			mlpPointer = oStdSharedPtr.mlpPointer;
		}
	}
	
	public long get()
	{
		return mlpPointer;
	}
	
	public boolean isNull()
	{
		return mlpPointer == kNullPtr;
	}
	
	private native long copySharedPtr(long lppDestination, long lppSource);
	private native void deallocSharedPtr(long lppStdSharedPointerVoid);
}
