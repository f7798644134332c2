/*
 * Maps each GeomType constant's ordinal to a small case number, NODE to 1 and SEGMENT to 2, with
 * every other ordinal left at 0 in the array.
 */
package geom.loader;

import com.draradex.protobuf.DraradexProtobuf;

// Java compiler-generated switch-map companion class
public abstract class GeomTypeSwitchMap
{
    public static final int[] $SwitchMap$com$draradex$protobuf$DraradexProtobuf$Geom$GeomType;

    static
    {
        $SwitchMap$com$draradex$protobuf$DraradexProtobuf$Geom$GeomType = new int[DraradexProtobuf.Geom.GeomType.values().length];
        
        // A constant absent from the enum at run time raises NoSuchFieldError, which is ignored,
        // so its slot stays 0 and the class still loads.
        try
        {
            $SwitchMap$com$draradex$protobuf$DraradexProtobuf$Geom$GeomType[DraradexProtobuf.Geom.GeomType.NODE.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        
        try
        {
            $SwitchMap$com$draradex$protobuf$DraradexProtobuf$Geom$GeomType[DraradexProtobuf.Geom.GeomType.SEGMENT.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        
    }
}
