/*
 * Manages the shopping cart module. At creation it binds the workspace's cart to a CartManager
 * built by CartManagerFactory, and the add, remove, quantity and clear methods change the cart
 * through that manager and then save it with commit. A key store file is loaded on a background
 * thread started by the constructor and holds a remembered login and password: reads return null
 * until the load has published it, while writes go through its get() and flush on a separate
 * executor. switchToCart can rebind the module to a cart file under a tmpCart directory, and
 * getPaymentLogo builds a logo bitmap for a payment method in a background task.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.SimpleCrypt;
import de.brilaro.cewe.applib.core.utils.SimpleKeyStore;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.codec.binary.Base64;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

/**
 * The cart module uses a {@link SimpleKeyStore} loaded with a secret key to persist
 * values with more security.
 */
public class CWMCart extends CWModule {
    public static final String ID = CWMCart.class.getName();
    /**
     * Workspace module class, passed in because the workspace module is looked up by class both in
     * cwModuleCreate and in setupCart.
     */
    private final Class<?> mClassWorkspace;
    /**
     * Both are replaced by every setupCart call, so they always refer to the cart chosen by the
     * latest switchToCart.
     */
    private Cart mCart;
    private CartManager mCartmanager;

    /**
     * Read by setupCart and clear to decide whether voucher data survives, so it must be set
     * before setupCart first runs.
     */
    private CWMConfiguration.CWCConfigPhotoworld mCfg;
    /**
     * Bytes of a literal string in the platform default charset, used as the repeating XOR key by
     * encrypt and decrypt.
     */
    private final byte SECURE_KEY[] = "android_id".getBytes();


    /**
     * Filled once by the background task in the constructor; until then isSet() is false.
     */
    private ConditionalValue<SimpleKeyStore> mKeyStore = new ConditionalValue<SimpleKeyStore>();
    /**
     * Runs key store flushes submitted by setKeyStoreEntry, so writing to disk happens off the
     * caller's thread.
     */
    ForkedExecutorService keyStoreExec = new ForkedExecutorService(1, null);


    private CWModuleManager mModuleManager;

    public CWMCart(final Context context, Class<?> classWorkspace, String workspaceClassName, ModuleDependency... deps) {
        // Adds the resources, XTCI, workspace and XTCI-update modules to the caller's
        // dependencies, which lets cwModuleCreate fetch them.
        super(ID, ModuleDependency.mergeVar(deps,
                new ModuleDependency(CWMResources.ID), new ModuleDependency(CWMXTCIService.ID),
                new ModuleDependency(workspaceClassName), new ModuleDependency(CWMResourcesUpdateXTCIData.ID)));


        mClassWorkspace = classWorkspace;

        // The key store is loaded in the background so construction does not wait for decryption
        // or file I/O.
        Forked.fork(new Runnable() {
            @Override
            public void run() {
                String token2 = context.getString(R.string.wdy_build_token2);
                String token3 = context.getString(R.string.wdy_build_token3);
                String passwd;
                try {
                    // The key store password is derived at runtime: a key is made from the UTF-8
                    // bytes of one string resource and used to decrypt the Base64 text of the
                    // other. Java platforms must support UTF-8, so the catch below is not expected
                    // to run.
                    passwd = new String(SimpleCrypt.decryptString64(SimpleCrypt.makeKey(token2.getBytes("UTF8")), token3), "UTF8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                // Opens the xtci.aks file in the app's files directory, creating it if absent, and
                // only then publishes the store through mKeyStore.set.
                SimpleKeyStore keyStore = SimpleKeyStore.loadOrCreate(new File(context.getFilesDir(), "xtci.aks"), passwd);
                mKeyStore.set(keyStore);
            }
        });
    }

    @Override
    protected void cwModuleCreate(CWModuleManager cwModuleManager) throws CriticalModuleException {
        // Kept for later lookups by setupCart, getTempCartDir and switchToCart.
        mModuleManager = cwModuleManager;

        CWMResources moduleResources = cwModuleManager.getModule(CWMResources.class);
        CWResourcesFactory resFactory = moduleResources.getFactory();

        CWMXTCIService moduleXtci = cwModuleManager.getModule(CWMXTCIService.class);
        XTCIService xtci = moduleXtci.getXTCI();


        ICWMWorkspace moduleworkspace = (ICWMWorkspace) cwModuleManager.getModule(mClassWorkspace);
        CWWorkspace workspace = moduleworkspace.getWorkspace();

        CWMConfiguration moduleConfiguration = cwModuleManager.getModule(CWMConfiguration.class);

        // Must be assigned before setupCart below, because setupCart reads mCfg.
        mCfg = moduleConfiguration.getPhotoworldConfiguration();


        setupCart();
    }

    /**
     * Rebinds mCart and mCartmanager to the cart the workspace module currently holds;
     * switchToCart calls it again after changing that cart.
     */
    protected void setupCart() {
        final ICWMWorkspace moduleworkspace = (ICWMWorkspace) mModuleManager.getModule(mClassWorkspace);
        mCart = moduleworkspace.getCart();

        CWMResources module2 = mModuleManager.getModule(CWMResources.class);
        CWResourcesFactory factory = module2.getFactory();

        XTCIService xtci = mModuleManager.getModule(CWMXTCIService.class).getXTCI();
        CWWorkspace workspace = moduleworkspace.getWorkspace();

        mCartmanager = CartManagerFactory.manageCart(mCart,workspace, factory, xtci);

        // Unless the configuration keeps vouchers, the cart properties are reset each time a cart
        // is bound.
        if (!mCfg.isAlwaysKeepVoucher()) {
            mCartmanager.resetProperties();
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager cwModuleManager) {
    }


    /**
     * Initialised lazily; access it through getTempCartDir so the directory exists.
     */
    File mNeverUseDirectlyTempCartDir;

    /**
     * Builds the path once from the configuration module's files directory, but calls mkdirs on
     * every call, so the directory is recreated even after deleteTemporaryCarts removed it.
     */
    protected synchronized File getTempCartDir() {
        if (mNeverUseDirectlyTempCartDir == null) {
            mNeverUseDirectlyTempCartDir = new File(mModuleManager.getModule(CWMConfiguration.class).getFilesDir(), "tmpCart");
        }
        mNeverUseDirectlyTempCartDir.mkdirs();
        return mNeverUseDirectlyTempCartDir;
    }

    /**
     * A null name returns to the default cart; any other name selects a file of that name in the
     * temp cart directory, e.g. "a" gives tmpCart/a. Either way setupCart rebinds the manager to
     * the new cart.
     */
    public void switchToCart(@Nullable String name) {
        CWMWorkspace module = mModuleManager.getModule(CWMWorkspace.class);

        if (name == null) {
            module.setupDefaultCart();
            setupCart();
        } else {
            File dir = getTempCartDir();
            File file = new File(dir, name);
            module.setupTemporaryCart(file);
            setupCart();
        }

    }

    /**
     * Deletes every temporary cart file and recreates the empty directory; synchronized like
     * getTempCartDir so the two do not interleave.
     */
    public synchronized void deleteTemporaryCarts() {
        File dir = getTempCartDir();
        UtilFile.deleteRecursive(dir);
        dir.mkdirs();
    }


    /**
     * Wraps the cart's current properties in a new CEWECartProperties on each call.
     */
    public CEWECartProperties getProperties() {
        return new CEWECartProperties(mCart.getProperties());
    }


    /**
     * Adding a contentId that already has an order is a no-op and does not commit, so each project
     * appears at most once through this method.
     */
    public void addProject(String contentId) {
        for (Order order : mCart.getOrders()) {
            if (order.getContentId().equals(contentId)) {
                return;
            }
        }
        mCartmanager.addOrder(contentId);
        commit();
    }

    public void removeProject(String contentId) {
        mCartmanager.removeAll(contentId);
        commit();
    }

    public void setQuantity(Order order, int count) {
        mCartmanager.setCount(order,count);
        commit();
    }


    /**
     * Counts orders, not the quantities set through setQuantity.
     */
    public int getNrOfProjectsInCart() {
        return getCartmanager().getCart().getOrders().size();
    }


    public boolean isCartEmpty() {
        return getCartmanager().getCart().getOrders().size() == 0;
    }

    /**
     * Checks isSet first, so a read made before the background load finishes returns null rather
     * than waiting; an interrupt also yields null with the interrupt flag restored.
     */
    private String getKeyStoreEntry(String login) {
        if (mKeyStore.isSet()) {
            try {
                return mKeyStore.get().getString(login, null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return null;

    }

    /**
     * Unlike reads, this calls get() without checking isSet. The value is set in memory right
     * away, while the flush is queued on keyStoreExec and synchronized on the store so flushes do
     * not overlap.
     */
    private void setKeyStoreEntry(final String login, String value) {
        try {
            final SimpleKeyStore keyStore = mKeyStore.get();
            keyStore.setString(login, value, null);
            keyStoreExec.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (keyStore) {
                            keyStore.flush();
                        }
                    } catch (InterruptedException e) {
                        // we dont care anymore
                    } catch (Exception e) {
                        Log.e(CWMCart.this.getClass(), e);
                    }
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Stored under the "login" entry, which clearAllProperties also clears.
     */
    public void rememberLogin(String data) {
        setKeyStoreEntry("login", data);
    }

    public String getRememberedLogin() {
        return getKeyStoreEntry("login");
    }

    public void rememberPassword(String data) {
        setKeyStoreEntry("passwd", data);
    }

    public String getRememberedPassword() {
        return getKeyStoreEntry("passwd");
    }

    /**
     * Storing null under "passwd" is how the password is removed; clearAllProperties does the same
     * for both entries.
     */
    public void clearPassword() {
        setKeyStoreEntry("passwd", null);
    }


    /**
     * Encodes to UTF-8, XORs with SECURE_KEY and Base64-encodes with flags 26; decrypt reverses
     * these steps in the opposite order.
     */
    private String encrypt(String data) {
        try {
            byte[] bytes = data.getBytes("UTF-8");
            byte[] bytes2 = xor(bytes, SECURE_KEY);
            return Base64.encodeToString(bytes2, 26);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String decrypt(String s) {
        try {

            byte[] bytes2 = Base64.decode(s, 26);
            byte[] bytes = xor(bytes2, SECURE_KEY);
            return new String(bytes, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does xor encryption
     *
     * @param data   data that needs to be encrypted
     * @param secret an arbitrary key / secret to be used for xor encryption
     * @return xor encrypted data
     */
    private static byte[] xor(byte[] data, byte[] secret) {
        // The secret repeats over the data: with 5 data bytes and a 3-byte secret, j runs
        // 0,1,2,0,1. Applying xor twice with the same secret gives back the input, which is what
        // decrypt relies on.
        byte[] tmpData = new byte[data.length];

        //there must be a secret for encryption / decryption
        if (secret.length == 0)
            throw new IllegalArgumentException("empty security key");

        //implement xor encryption, repeating the secret as needed
        int j = 0;
        for (int i = 0; i < data.length; i++) {
            tmpData[i] = (byte) (data[i] ^ secret[j]);
            j++;
            if (j >= secret.length)
                j = 0;
        }

        return tmpData;
    }


    /**
     * Saves asynchronously on a GCD task labelled "cart save"; failures reach ExceptionCallback
     * instead of the caller.
     */
    public void commit() {
        GCD.submit("cart save", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Locking the cart manager serialises this save with commitNow and with other
                // queued saves.
                synchronized (getCartmanager()) {
                    getCartmanager().getCart().commit();
                }
                return null;
            }
        }).addCallback(new ExceptionCallback());

    }

    /**
     * Same save as commit, but on the caller's thread, feeding the result to a new
     * ExceptionCallback so success and failure are handled as in commit.
     */
    public void commitNow() {
        ExceptionCallback cb = new ExceptionCallback();
        try {
            synchronized (getCartmanager()) {
                getCartmanager().getCart().commit();
            }
            cb.onSuccess(null);
        } catch (Exception e) {
            cb.onFailure(e);
        }
    }

    public void clear() {
        // Orders are removed directly from the cart's list; voucher and coupon data are reset only
        // when the configuration does not keep vouchers.
        mCartmanager.getCart().getOrders().clear();
        if (!mCfg.isAlwaysKeepVoucher()) {
            mCartmanager.resetCart();
            getProperties().setCouponData(null);
        }
        commit();

    }

    /**
     * Goes further than clear: it empties every cart property and blanks both remembered key store
     * entries, then commits again after clear's own commit.
     */
    public void clearAllProperties() {
        clear();
        getProperties().getProperties().clear();
        setKeyStoreEntry("login", null);
        setKeyStoreEntry("passwd", null);
        commit();
    }

    public CartManager getCartmanager() {
        return mCartmanager;
    }

    /**
     * Runs on a GCD task and returns its future. Most payment methods return a fixed drawable or
     * text drawn on a shared background; credit cards and online transfers other than the one with
     * its own logo fall through to the card switch.
     */
    public ListenableFuture<Bitmap> getPaymentLogo(final Context context, final PaymentMethod payment, final CreditCard cc, final OnlineTransferMethod otm) {
        return GCD.submit("get payment logo", new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                switch (payment) {
                    case CREDIT_CARD:
                        break;
                    case ONLINE_TRANSFER:
                        switch (otm) {
                            case IDEAL:
                                return BitmapFactory.decodeResource(
                                        context.getResources(),
                                        R.drawable.uis_checkout_paymethod_ideal);
                        }
                        break;
                    case PAYPAL:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_paypal);
                    case TRUSTLY:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_trustly);
                    case PAYU:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_payu);
                    case BILL:
                        // Text logos all use a start size of 80, shrunk by setPaintTextSize if the
                        // text is too wide; the last argument is the ARGB text colour.
                        return drawStringOnBackground(paint, context.getString(R.string.libcewe1_paymethod_invoice), 80, 0xffdda139);
                    case DEBIT_NOTE:
                        return drawStringOnBackground(paint, context.getString(R.string.libcewe1_paymethod_debit_note), 80, 0xffe33036);
                    case PAYDIREKT:
                        return drawStringOnBackground(paint, "paydirekt", 80, 0xff6fa76c);
                    case MOBILE_PAY:
                        return drawStringOnBackground(paint, "MobilePay", 80, 0xff6fa76c);
                    case PAYROLL:
                        return drawStringOnBackground(paint, "CEWE Gehaltsabrechnung", 80, 0xff6fa76c);
                    case CASH_ON_DELIVERY:
                        return drawStringOnBackground(paint, context.getString(R.string.libcewe1_paymethod_cash_on_delivery), 80, 0xff6fa76c);
                    case SOFORTUEBERWEISUNG:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_sofort);
                    case BRAZILIANCHECKCARD:
                        return drawStringOnBackground(paint, "Débito Automático", 80, 0xffe33036);
                    default: {
                        // Any payment method not listed gets a 128×64 solid red placeholder.
                        Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.RED);
                        return bitmap;
                    }
                }

                // credit card logos, also tried for online transfers without an own logo
                switch (cc) {
                    case AMERICAN_EXPRESS:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_americanexpress);
                    case MASTER_CARD:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_mastercard);
                    case VISA:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_visa);
                    case MAESTRO:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_maestro);
                    case CARTE_BLUE:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_cartebleue);
                    case CARTE_BLUE_NATIONALE:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_cartebleue);
                    case DANKORT:
                        return BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_dankort);
                }

                // Same red placeholder, for card types without a logo.
                Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
                return bitmap;
            }

            private Bitmap drawStringOnBackground(Paint paint, String text, int textSize, int textColor) {
                // Decoded resource bitmaps are immutable, so a mutable ARGB_8888 copy is made for
                // the Canvas to draw on.
                Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.uis_checkout_paymethod_invoice_bg)
                        .copy(Bitmap.Config.ARGB_8888, true);

                Canvas canvas = new Canvas(bitmap);

                paint.setColor(textColor);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                setPaintTextSize(paint, textSize, text, bitmap);

                Rect bounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), bounds);

                // Centres the text: with a 400×200 bitmap and 300×50 text bounds, x = 50 and y =
                // 125, the baseline sitting half the text height below the middle.
                int x = (bitmap.getWidth() - bounds.width()) / 2;
                int y = (bitmap.getHeight() + bounds.height()) / 2;

                canvas.drawText(text, x, y, paint);

                return bitmap;
            }

            // Lowers the size one step at a time until the text fits the bitmap width less 80
            // pixels, e.g. within 320 on a 400-pixel background. The loop stops after the size
            // drops below 4, so the smallest size applied is 3 even if the text still does not
            // fit.
            private void setPaintTextSize(Paint paint, int textSize, String text, Bitmap bitmap) {
                paint.setTextSize(textSize);
                float width = paint.measureText(text);
                int bitmapWidth = bitmap.getWidth() - 80;

                while(width > bitmapWidth) {
                    textSize--;
                    paint.setTextSize(textSize);
                    width = paint.measureText(text);
                    if(textSize < 4) {
                        break;
                    }
                }
            }
        });
    }
}
