package se.dravavia.dm80.common.protocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import se.dravavia.dm80.common.AntennaProtocol;
import se.dravavia.dm80.common.P100Protocol;
import se.dravavia.dm80.common.SttProtocol;
import se.dravavia.dm80.common.logger.SttLogger;

/**
 * Reflection helpers; protocol ids 1, 2 and 3 map to SttProtocol, AntennaProtocol and
 * P100Protocol, the same mapping ProtocolFactory uses.
 */
public class ProtocolBase {


    /**
     * Invokes the named method on a new instance of the given protocol through reflection.
     * @param currentProtocol
     * @param amethodname
     * @param parameterTypes
     * @param parameters
     * @param logger
     * @return the result of the invoked method, or null if nothing was returned
     */
    public static Object GetMethod(int currentProtocol, String amethodname, Class<?>[] parameterTypes, Object[] parameters, SttLogger logger) {
        Object result = null;

        // Each call uses a fresh instance built with the no-argument constructor, so no state is
        // shared with protocol objects made elsewhere. An unknown id leaves result null.
        switch(currentProtocol){
        case 1:
            result = reflectionCall(new SttProtocol(), amethodname, parameterTypes, parameters, logger);
            break;
        case 2:
            result = reflectionCall(new AntennaProtocol(), amethodname, parameterTypes, parameters, logger);
            break;
        case 3:
            result = reflectionCall(new P100Protocol(), amethodname, parameterTypes, parameters, logger);
            break;
       }

        // Null also comes back for void methods, methods returning null and failed calls, so
        // callers cannot tell these cases apart.
        if(result==null){
            logger.error("No result was returned from invoked method: \""+amethodname+"\" in protocol #"+currentProtocol);
        }
        return result;
    }

    /**
     * Retrieves the value of a public field from a new instance of the given protocol.
     * @param currentProtocol
     * @param fieldName
     * @param logger
     * @return the field value, or null if it could not be read
     */
    public static Object GetField(int currentProtocol, String fieldName, SttLogger logger) {
        Object result = null;

        try{
            switch(currentProtocol){
            case 1:
                // getField finds only public fields; for a static field the instance passed to get
                // is ignored.
                result = SttProtocol.class.getField(fieldName).get(new SttProtocol());
                break;
            case 2:
                result = AntennaProtocol.class.getField(fieldName).get(new AntennaProtocol());
                break;
            case 3:
                result = P100Protocol.class.getField(fieldName).get(new P100Protocol());
                break;
           }
        }catch(IllegalArgumentException | SecurityException | NoSuchFieldException | IllegalAccessException e){
            logger.error(e);
        }
        return result;
    }

    public static Object reflectionCall(Object aninstance, String amethodname, Class<?>[] parameterTypes, Object[] parameters, SttLogger logger) {
        Object res = null;
        try {
            @SuppressWarnings("unchecked")
            Class<Object> aclass = (Class<Object>) aninstance.getClass();
            // getDeclaredMethod finds only methods declared on the exact runtime class, not
            // inherited ones, and parameterTypes must match the declared types exactly.
            final Method amethod = aclass.getDeclaredMethod(amethodname, parameterTypes);

            AccessController.doPrivileged(new PrivilegedAction<Object>(){

    			@Override
    			public Object run() {
    				// Needed so private and protected methods can be invoked.
    				amethod.setAccessible(true);
    				return null;
    			}});

            res = amethod.invoke(aninstance, parameters);

        } catch (SecurityException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Any failure, including an exception thrown inside the invoked method (wrapped as
            // InvocationTargetException), is logged and yields null.
            logger.error(e);
        }

        return res;
    }
}
