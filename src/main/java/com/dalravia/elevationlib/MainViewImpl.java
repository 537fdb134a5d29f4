/*
 * Wraps a native main-view object whose address is kept in a long field. The constructor creates
 * that object, each public method forwards the address to a matching native method, and finalize
 * destroys it when the wrapper is collected. initMainViewImpl links it to the native side of a
 * PlatformAPI.
 */
package com.dalravia.elevationlib;

public class MainViewImpl {

    public boolean initMainViewImpl( PlatformAPI wrPlatformAPI)
    {
        return initMainViewImpl( mlpMainViewImpl, wrPlatformAPI.getPlatformAPICPP() );
    }

    public long getCPPModelView()
    {
        return getCPPModelView( mlpMainViewImpl );
    }

    public void contextChanged()
    {
        contextChanged( mlpMainViewImpl );
    }

    public void saveCurrentState()
    {
        saveCurrentStateCPP( mlpMainViewImpl );
    }

    public void updateForNewScreenProperties() {
        updateForNewScreenProperties( mlpMainViewImpl );
    }


    /**
     * Native object address, set once by the constructor and passed as the first argument to every
     * native call.
     */
    private long mlpMainViewImpl;


    @Override
    public void finalize()  throws Throwable
    {
        destroyCPPClass( mlpMainViewImpl );
        super.finalize();
    }

    private native long createCPPClass() ;
    private native void destroyCPPClass( long lpMainView ) ;

    private native void contextChanged( long lpMainView);
    private native boolean initMainViewImpl( long lpMainView, long lpPlatformAPI );
    private native void saveCurrentStateCPP( long lpMainView );
    private native long getCPPModelView( long lpMainView );

    private native void updateForNewScreenProperties(long lpMainView);

    public MainViewImpl()
    {
        mlpMainViewImpl = createCPPClass();
    }
}
