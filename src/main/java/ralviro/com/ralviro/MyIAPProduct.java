/*
 * Holds one in-app product's id, purchased flag, title, description and price, and mirrors them in
 * the activity's private preferences under keys made of the id plus a fixed suffix. Static helpers
 * run the per-product operations over a list: setting flags, counting purchases, saving, loading,
 * removing, and joining caret-terminated strings such as "p=v01noadverts^". Loading replaces every
 * field with the stored value or a default, so any flag set in memory before a load is
 * overwritten.
 */
package ralviro.com.ralviro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class MyIAPProduct {

    String m_Sku = "";
    boolean m_Purchased = false;
    String m_Title = "";
    String m_Description = "";
    String m_Price = "";

    public MyIAPProduct( String sku )
    {
        m_Sku = sku;
        m_Purchased = false;
        m_Title = "";
        m_Description = "";
        m_Price = "";
    }

    public String getIAPString()
    {
        // For id "a", title "T", description "D" and price "1" this gives "a=T=D=1^".
        return m_Sku + "=" + m_Title + "=" + m_Description + "=" + m_Price + "^";
    }

    public String getIAPPurchasedString()
    {
        // Unpurchased products give an empty string, so joining a list yields only the owned ids.
        if( m_Purchased )
            return "p=" + m_Sku + "^";

        return "";
    }

    public void removePreferences(Context context)
    {
        // The context must be an Activity or the cast throws; the keys sit in that activity's own
        // preferences file.
        SharedPreferences.Editor editor = ((Activity) context).getPreferences( Context.MODE_PRIVATE).edit();
        editor.remove( m_Sku + "Purchased" );
        editor.remove( m_Sku + "Title" );
        editor.remove( m_Sku + "Description" );
        editor.remove( m_Sku + "Price" );
        editor.commit();
    }

    public void setSkuDetails(String title, String description, String price)
    {
        m_Title = title;
        m_Description = description;
        m_Price = price;
    }

    public void saveToPreferences(Context context)
    {

        SharedPreferences.Editor editor = ((Activity) context).getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean( m_Sku + "Purchased", m_Purchased );
        editor.putString( m_Sku + "Title", m_Title );
        editor.putString( m_Sku + "Description", m_Description );
        editor.putString( m_Sku + "Price", m_Price );

        // commit writes synchronously, and each product does its own commit, so saving a list
        // writes once per product.
        editor.commit();
    }

    private void retreiveFromPreferences(Context context)
    {
        SharedPreferences settings = ((Activity)context).getPreferences(Context.MODE_PRIVATE);

        // Missing keys fall back to not purchased and empty text, so a product never saved loads
        // as new.
        m_Purchased = settings.getBoolean( m_Sku + "Purchased", false );
        m_Title = settings.getString( m_Sku + "Title", "" );
        m_Description = settings.getString( m_Sku + "Description", "" );
        m_Price = settings.getString( m_Sku + "Price", "" );

    }

    public static void setArrayPurchased( ArrayList<MyIAPProduct> arrayIAP, boolean state )
    {
        for( MyIAPProduct myIAPProduct : arrayIAP )
            myIAPProduct.m_Purchased = state;
    }

    public static void setArrayPurchasedBySku( String sku, ArrayList<MyIAPProduct> arrayIAP, boolean state )
    {
				for( MyIAPProduct myIAPProduct : arrayIAP ) {
					 // The match is exact and case-sensitive; only the first product with this id
					 // changes, and an unknown id changes nothing.
					 if( sku.equals( myIAPProduct.m_Sku ))
					 {
							myIAPProduct.m_Purchased = state;
							return;
					 }
				}

    }

    public static String getArrayIAPString( ArrayList<MyIAPProduct> arrayIAP )
    {
        String result = "";
        for( MyIAPProduct myIAPProduct : arrayIAP )
            result += myIAPProduct.getIAPString();
        return result;
    }

    public static String getArrayIAPPurchasedString( ArrayList<MyIAPProduct> arrayIAP )
    {
        String result = "";
        for( MyIAPProduct myIAPProduct : arrayIAP ) {
            String purchasedString = myIAPProduct.getIAPPurchasedString();
            if( purchasedString.length() > 0 )
                result += purchasedString;
        }
        return result;
    }

    public static int getArrayIAPNumberPurchases( ArrayList<MyIAPProduct> arrayIAP )
    {
        int result = 0;
        // Counts flags as they are in memory, so the result depends on the last set or load.
        for( MyIAPProduct myIAPProduct : arrayIAP ) {
            if ( myIAPProduct.m_Purchased )
                result += 1;
        }
        return result;
    }

    public static void saveAllToPreferences(ArrayList<MyIAPProduct> arrayIAP, Context context )
    {
        for( MyIAPProduct myIAPProduct : arrayIAP )
            myIAPProduct.saveToPreferences(context);
    }

    public static void retreiveAllFromPreferences(ArrayList<MyIAPProduct> arrayIAP, Context context )
    {
        for( MyIAPProduct myIAPProduct : arrayIAP )
            myIAPProduct.retreiveFromPreferences(context);
    }

    public static void removeAllPreferences(ArrayList<MyIAPProduct> arrayIAP, Context context )
    {
        for( MyIAPProduct myIAPProduct : arrayIAP )
            myIAPProduct.removePreferences(context);
    }

    public static void setSkuDetails(ArrayList<MyIAPProduct> arrayIAP, String sku, String title, String description, String price )
    {
        for( MyIAPProduct myIAPProduct : arrayIAP ) {

            // Unlike setArrayPurchasedBySku, every product with a matching id gets the details,
            // and an unmatched id is ignored.
            if ( sku.equals( myIAPProduct.m_Sku ))
                myIAPProduct.setSkuDetails( title, description, price );

        }

    }

}
