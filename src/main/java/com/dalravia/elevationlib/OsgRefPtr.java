package com.dalravia.elevationlib;

//This is an object that represents the osg::ref_ptr<osg::Referenced> type.
public class OsgRefPtr implements Cloneable {

	@Override
	public void finalize() throws Throwable
	{
		if( mlpReferenced != 0 )
			Unref( mlpReferenced); 
	
	}
	
	/**
	 * The copy shares the pointer and takes its own reference, so each instance's finalize
	 * releases exactly one.
	 */
	@Override
	public OsgRefPtr clone() throws CloneNotSupportedException
	{
		OsgRefPtr clone = (OsgRefPtr)super.clone();
		clone.mlpReferenced = this.mlpReferenced;
		if( this.mlpReferenced != 0 )
			Ref( this.mlpReferenced); 
		return clone;
	}
	
	/**
	 * 0 means empty. Ref and Unref are only ever called with nonzero values.
	 */
	private long mlpReferenced = 0;
	
	//Calls osg::Referenced::ref() on the pointer
	private native void Ref( long lpReferenced );
	
	//Unrefs the current pointer, stores the given one and refs it
	public void reset( long lpReferenced ) 
	{ 
		// Passing 0 releases the held reference and leaves the object empty.
		if( mlpReferenced != 0 )
			Unref( mlpReferenced);

		mlpReferenced = lpReferenced;
		
		if( mlpReferenced != 0 )
			Ref( mlpReferenced);
	}
	
	//Gets the stored pointer from the object
	public long get() { return mlpReferenced; }


	//Calls unref on the given pointer value
	private native void Unref( long lpReferenced );
}
