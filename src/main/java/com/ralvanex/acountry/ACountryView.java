/*
 * Hosts the game's drawing surface and moves its lifecycle and input onto the game thread. Each
 * SurfaceHolder callback, and each accepted touch or generic motion event, is wrapped in a small
 * Runnable and handed to the activity's game thread through post_task. The matching _gt method
 * then drives ACountryRenderer and notifies GameMain on that thread. The mCreatingStarted flag
 * ties creation, resize and destruction together: a creation that has not yet succeeded is retried
 * on the next change and blocks teardown.
 */
package com.ralvanex.acountry;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ACountryView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Set to null by deinit; after that the null-guarded helpers at the end of the class do
     * nothing.
     */
    ACountryRenderer mRender;

    ACountryBase mActivity;

    boolean mCreatingDone;
    /**
     * True from the moment surfaceCreated_gt starts creating a surface until createNewSurface
     * succeeds; while it is true, repeated create and destroy calls are skipped and
     * surfaceChanged_gt retries creation.
     */
    boolean mCreatingStarted;


    ACountryView( ACountryBase activity )
    {
        super( activity );

        mRender = null;

        mActivity = activity;

        SurfaceHolder holder = getHolder();
        holder.addCallback( this );
        holder.setType( SurfaceHolder.SURFACE_TYPE_GPU );

        mCreatingStarted = false;
        mRender = new ACountryRenderer( this );
    }
    
    public ACountryBase getCountry()
    {
        return mActivity;
    }


    /*
     * Public interface ------------------------------------------------------------------------------------------------
     */

    public boolean init()
    {
        Logger.info("ACountryView: init");
        
        // The renderer is initialised first, and then a view with no size yet is rejected: a width
        // of 0 and a height of 1920 give an area of 0, so init returns false without resizing.
        if(!mRender.init())
            return false;
        
        int w = getWidth();
        int h = getHeight();
        int area = w * h;
        if(area == 0){
            Logger.error("ACountryView: init failed, reason: zero area of width * height");
            return false;
        }
        mRender.resize(w, h);
        return true;
    }

    /**
     * Only logs here and defers the real work to surfaceChanged_gt on the game thread, so no
     * renderer state is touched on the callback thread.
     */
    public void surfaceChanged( SurfaceHolder holder, int intFormat, int intWidth, int intHeight )
    {
        Logger.info("ACountryView: surfaceChanged { instance=0x" + this +
            " format:" + intFormat + " width: " + intWidth + " height: " + intHeight);

        mActivity.m_game_thread.post_task( new RunnableChanged( holder, intFormat, intWidth, intHeight) );

        Logger.info("ACountryView: surfaceChanged } instance=0x" + this);
    }

    public void surfaceChanged_gt( SurfaceHolder holder, int intFormat, int intWidth, int intHeight )
    {
        Logger.info("ACountryView: surfaceChanged_gt { instance=0x" + this + " format:" + intFormat + " width: " + intWidth + " height: " + intHeight );


        // An invalid size is only logged; processing goes on with the given dimensions.
        if(!DisplayUtils.isDimentionsValid(mActivity, intWidth, intHeight)){
            Logger.error("ACountryView: invalid dimensions");
        }

        // A creation left pending because createNewSurface returned false or threw is retried
        // here, since a change callback follows every surface creation; the flag clears only on
        // success.
        if( mRender != null && mCreatingStarted) { 
            try {
                if( mRender.createNewSurface() ){
                    makeCurrent();
                    mActivity.getGameMain().surfaceCreated(holder);
                    mCreatingStarted = false;
                }
            } catch( Exception ex )
            {
                Logger.error("ACountryView: createNewSurface exception: " + ex.getMessage() );
            }
        }

        // The new size is dropped until the renderer reports ready.
        if(mRender!=null && mRender.isReady())
            mRender.resize( intWidth, intHeight );

        Logger.info("ACountryView: surfaceChanged_gt } instance=0x" + this );
    }

    class RunnableChanged implements Runnable {
        SurfaceHolder holder;
        int intFormat;
        int intWidth;
        int intHeight;

        RunnableChanged( SurfaceHolder loc_holder, int loc_intFormat, int loc_intWidth, int loc_intHeight )
        {
            holder = loc_holder;
            intFormat = loc_intFormat;
            intWidth = loc_intWidth;
            intHeight = loc_intHeight;
        }

        public void run()
        {
            surfaceChanged_gt( holder, intFormat, intWidth, intHeight);
        }
    }

    public void surfaceCreated( SurfaceHolder holder )
    {
        Logger.info("ACountryView: surfaceCreated { instance=0x" + this);

        mActivity.m_game_thread.post_task( new RunnableCreated( holder ) );

        Logger.info("ACountryView: surfaceCreated } instance=0x" + this);
    }

    /**
     * The flag is raised before the attempt, so a failure leaves it set for surfaceChanged_gt. The
     * surface is made current before GameMain is told about it.
     */
    public void surfaceCreated_gt( SurfaceHolder holder )
    {
        Logger.info("ACountryView: surfaceCreated_gt { instance=0x" + this);

        if ( mCreatingStarted ) {
            Logger.info("ACountryView: skip");
        }
        else
        {
            mCreatingStarted = true;

            try {
                if ( mRender.createNewSurface() )
                {
                    makeCurrent();
                    mActivity.getGameMain().surfaceCreated( holder );
                    mCreatingStarted = false;
                }
            } catch ( Exception ex )
            {
                Logger.error("ACountryView: createNewSurface exception: " + ex.getMessage() );
            }

        }

        Logger.info("ACountryView: surfaceCreated_gt } instance=0x" + this);
    }

    class RunnableCreated implements Runnable {
        SurfaceHolder holder;

        RunnableCreated( SurfaceHolder loc_holder )
        {
            holder = loc_holder;
        }

        public void run()
        {
            surfaceCreated_gt( holder );
        }
    }

    public void deinit()
    {
        Logger.info("ACountryView: deinit");

        if(mRender!=null){
            mRender.deinit();
            mRender=null;
        }
    }
    
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        Logger.info("ACountryView: surfaceDestroyed { instance=0x" + this);

        mActivity.m_game_thread.post_task( new RunnableDestroyed( holder ) );

        Logger.info("ACountryView: surfaceDestroyed } instance=0x" + this);
    }

    /**
     * While a creation is still pending, GameMain has not been told about the surface, so both the
     * renderer teardown and the GameMain notification are skipped.
     */
    public void surfaceDestroyed_gt( SurfaceHolder holder )
    {

        Logger.info("ACountryView: surfaceDestroyed_gt { instance=0x" + this);

        if ( mCreatingStarted ) {

            Logger.info("ACountryView: skip");

        }
        else
        {
            if( mRender != null )
                mRender.destroySurface();

            mActivity.getGameMain().surfaceDestroyed( holder );
        }

        Logger.info("ACountryView: surfaceDestroyed_gt } instance=0x" + this);
    }

    class RunnableDestroyed implements Runnable {
        SurfaceHolder holder;

        RunnableDestroyed( SurfaceHolder loc_holder )
        {
            holder = loc_holder;
        }

        public void run()
        {
            surfaceDestroyed_gt( holder );
        }
    }
    
    
    /**
     * Filters the event and posts a copy to the game thread. Returning true claims the gesture so
     * its later events keep arriving, while unknown actions are logged and declined.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	if(!isKnownEvent(event)){
			Logger.error("unknown MotionEvent: "+event.toString());
			return false;
		}
    	mActivity.m_game_thread.post_task( new RunnableViewTouch(event) );
        return true;
    }

    /**
     * Accepts scroll, the plain down, up, cancel and move actions, and secondary pointer down and
     * up. Scroll and the pointer actions are compared on the masked action, the plain ones on the
     * raw action, and every other action is rejected.
     */
    boolean isKnownEvent(MotionEvent event){
    	if( (event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_SCROLL || event.getAction()==MotionEvent.ACTION_DOWN ||
    		event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ||
    		event.getAction() == MotionEvent.ACTION_MOVE ){
    			return true;
    	}
    	
    	if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
    		return true;
    	
    	if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
    		return true;
	
    	return false;
    }
        
    class RunnableViewTouch implements Runnable {
    	
    	MotionEvent m_event;
    	
    	RunnableViewTouch(MotionEvent event ){
    		// Copies the event because the framework may reuse the original once the callback
    		// returns; this copy is owned here and recycled in run.
    		m_event = MotionEvent.obtain(event);
    	}
    	
        public void run()
        {
        	// If the renderer is missing or not ready, the event is dropped. The copy is recycled
        	// as soon as runWithContext returns, so a handler must not keep it past that call.
        	runWithContext(new RunnableGameTouch(m_event));
        	m_event.recycle();
        }
    }
    
    class RunnableGameTouch implements Runnable {
    	
    	MotionEvent m_event;
    	
    	public RunnableGameTouch(MotionEvent event ){
    		m_event = event;
    	}
    	
        public void run()
        {
            // Touches that arrive before GameMain exists are ignored.
            GameMain game_main = mActivity.getGameMain();
            if(game_main==null)
                return;

            game_main.onTouchEvent( m_event );
        }
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event){
    	
    	int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
    	int action = event.getAction();
		Logger.info("action: " + action);
		Logger.info("actionCode: " + actionCode);
    	if( isKnownEvent(event) ){
    		mActivity.m_game_thread.post_task( new RunnableViewTouch(event) );
    		return true;
    	}
    	
		Logger.error("unknown MotionEvent: "+event.toString());
    	return false;
    }
    
    public void swap(){
    	if(mRender!=null && mRender.isReady())
    		mRender.swap();

    }

    public void makeCurrent(){
        if(mRender!=null && mRender.isReady())
            mRender.makeCurrent();
    }

    public void runWithContext(Runnable runnable){
    	if(mRender!=null && mRender.isReady())
    		mRender.runWithContext(runnable);
    }
}
