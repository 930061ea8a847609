/*
 * Runs a taxi-driver terminal on a MIDP phone: it logs in, pulls the driver's state and the open
 * orders from an HTTP service, and walks one current order through a fixed series of states (free,
 * sending a request, waiting for assignment, accepting, moving out, on the way, waiting for the
 * client, with the client). Every server call is a UrlRequestor queued on one of two
 * BackgroundWorker instances. Its OkHandler usually ends in switchMode, which picks the form for
 * the new state and rebuilds the main status line. Most ErrorHandlers schedule the same call again
 * after REQUEST_RETRY_INTERVAL. startApp must run first because it builds the forms, players and
 * workers. A successful login sync then starts the periodic order-list timer. The key shared state
 * is current_order_state, current_order, currentPacket and cancel_request_in_process.
 */
package test01;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Handles three kinds of events: screen commands via commandAction(Command, Displayable),
 * menu-item commands via commandAction(Command, Item), and MIDI player events. playerUpdate uses
 * the player events to rebuild a sound player after it finishes.
 */
public class Hello extends MIDlet implements CommandListener, ItemCommandListener,
                                             PlayerListener
{
    /**
     * Holds the last sync stamp received from the server. It is written both by the initial-state
     * handler and by each successful order-list fetch.
     */
    public static volatile double current_sync;
    /**
     * Acts as a one-slot gate. It returns true and takes the slot only when the counter is zero,
     * so at most one order-list request is in flight. requestType is not consulted, and all
     * callers share the single counter. The timer task skips its tick whenever this returns false.
     */
    public static synchronized boolean tryEnqueue( int requestType )
    {
        // With the counter at 1, every further call returns false until dequeue brings it back to
        // 0.
        if( listRequestsCounter == 0 ) {
            listRequestsCounter++;
            return true;
        }
        return false;
    }
    /**
     * Frees the slot taken by tryEnqueue. Both the OK and the error path of doRequestOrdersList
     * call it, so a failed fetch does not block later ticks.
     */
    public static synchronized void dequeue( int requestType )
    {
        // The floor at zero keeps an extra dequeue call from driving the counter negative and
        // opening more than one slot.
        if( listRequestsCounter > 0 )
            listRequestsCounter--;
    }
    /**
     * Makes createListOrdersTimer schedule its fixed-rate task only once, even though every
     * successful initial-state sync calls it again.
     */
    private static volatile boolean timer_created = false;
    /**
     * Stays at 0 or 1, because tryEnqueue only increments it from 0.
     */
    private static volatile int listRequestsCounter = 0;
    /**
     * Handed to platformRequest by updateMidlet, from the About screen or the login screen's
     * update command.
     */
    private static final String updateurl = "http://service.example/java/taxi-mobile-terminal.jad";
    /**
     * Prefix for every API call. Each doRequest method appends an endpoint name and a query string
     * built from username, the encoded password and the call's own parameters.
     */
    private static final String starturl = "http://service.example/taxist-terminal/ver5/";
    /** Версия программы */
    private static final int ver = 16;
    /**
     * Classpath resource paths for the three notification tunes. initPlayer opens each one with
     * getResourceAsStream and rebuilds it after every playback.
     */
    private static final String MIDI_NEW_ORDER = "/neworder.mid";
    private static final String MIDI_ASSIGN_ORDER = "/assignorder.mid";
    private static final String MIDI_REJECT = "/reject.mid";
    /** Максимальное время, через которое будет обновляться список заказов, в милисекундах */
    private static final int ORDERS_UPDATE_DELAY = 10000;
    /** Время, через которое следует повторить отправку запроса */
    private static final int REQUEST_RETRY_INTERVAL = 5000;
    /**
     * Row i of this list stands for big region number i+1, which is the number stored in
     * current_region, sent to the server and used to index region_mapping. A value of 0 means no
     * region is chosen. Selecting a row fires cmdSelectRegion.
     */
    private final List lBigRegions = new List( "Регионы", Choice.IMPLICIT, new String[] {
        "ПОЛЯНА-КАЗЕНАЯ ЗАИМКА", "ПОТОК", "НОРД-ВЕСТ", "ЧЕРЁМУШКИ", "ВРЗ-КУЛАГИНА", "ОКТЯБРЯ",
        "РЕЧНОЙ-ЗАТОН", "ГОРА", "БУЛЫГИНО-КИРОВА", "ЮЖНЫЙ", "ВЛАСИХА-ЛЕСНОЙ", "СИЛИКАТНЫЙ-БАЛТИЙСКАЯ",
        "АВИАТОР-СПУТНИК", "МАСТЕРСКИЕ", "СУЛИМА" }, null );

    /** Конфигурация мэппинга больших регионов */
    public final int[][] region_mapping = new int[][] { { 1, 2, 3, 4, 11, 12, 21, 22, 23, 24, 34, 85, 86, 87 },
                        { 3, 4, 5, 6, 13, 14, 15, 16, 24, 25, 26 }, { 5, 6, 7, 8, 9, 10, 15, 16, 17, 18, 26, 27, 28, 41, 42 },
                        { 13, 14, 15, 16, 24, 25, 26, 27, 28 }, { 17, 18, 19, 20, 42, 43, 44, 48 },
                        { 40, 41, 42, 45, 46, 47, 49, 50, 51, 89, 90 }, { 52, 53, 54, 64, 75, 76, 91 },
                        { 73, 74, 75, 76, 79, 80, 81, 82 }, { 61, 62, 63, 64, 71, 72, 73, 74, 75 },
                        { 83, 84, 92, 93, 94 }, { 65, 66, 88 }, { 35, 36, 55, 56, 57, 58, 59, 60, 67, 68, 69, 70, 77, 78 },
                        { 29, 30, 31, 32, 33 }, { 36, 37, 38, 39 }, { 12, 13, 14, 23, 24, 25, 35, 36, 37 } };
    /** Исходное состояние автомата */
    private static final int SC_UNKNOWN = 0;
    /** Состояние: свободен */
    private static final int SC_NO_ORDER = 1;
    /** Состояние: отправка запроса на заказ */
    private static final int SC_SENDING_REQUEST = 2;
    /**
     * The SC_ values are ordered on purpose: composeMainStatus treats every state above
     * SC_NO_ORDER as one that carries an order, and appends that order's description to the status
     * line.
     */
    private static final int SC_WAITING_FOR_ASSIGN = 3;
    private static final int SC_ACCEPTING = 4;
    private static final int SC_MOVING_OUT = 5;
    private static final int SC_ON_THE_WAY = 6;
    private static final int SC_WAITING_FOR_CLIENT = 7;
    private static final int SC_WITH_CLIENT = 8;
    private int region_filter = 0; // фильтр по больший регионам
    /**
     * The screen showBigRegions captured before opening the region list. cmdBackFromRegions
     * returns to it.
     */
    private Displayable screen_back_from_regions;
    /** Действие, которое исполняется после выбора большого региона. */
    private int action_after_big_regions = 0;
    /**
     * Passed to showBigRegions and stored in action_after_big_regions. doActionAfterBigRegions
     * then switches on it once a region is picked.
     */
    private static final int AABR_SET_CURRENT_REGION = 0;
    private static final int AABR_SET_REGION_FILTER = 1;
    /**
     * Holds a 1-based big region number, or 0 when none is chosen. It is static and set both by
     * the user's pick and by the server's current_big_region on each initial-state sync.
     */
    private static int current_region = 0;
    /** мапинг заказа для показа только заданного большого региона */
    private static int[] order_mapping = new int[OrdersPacket.MAX_ORDERS_COUNT];
    /**
     * Number of valid entries in order_mapping. Entry k gives the currentPacket.orders index shown
     * in row k of lOrdersInMyRegion. updateOrderList resets it to 0 and rebuilds it on every call.
     */
    private static int order_mapping_count = 0;
    /**
     * composeMainStatus overwrites this text after each state change and region change.
     */
    private final StringItem siMainStatus =
        new StringItem( null, "Состояние: неизвестно, регион: не выбран\n" );
    /**
     * These StringItems, down to siAbout, act as the main menu on fMain. Each gets cmdMainMenu as
     * its default command, and commandAction(Command, Item) tells them apart by object identity.
     */
    private final StringItem siCurrentOrder =
        new StringItem( null, "Мой заказ\n" );
    private final StringItem siOrderInMyRegion =
        new StringItem( null, "Заказы в моем регионе\n" );
    private final StringItem siAllOrders =
        new StringItem( null, "Все заказы\n" );
    private final StringItem siSelectRegion =
        new StringItem( null, "Выбрать регион\n" );
    private final StringItem siDelayedOrders =
        new StringItem( null, "Отложенные заказы\n" );
    private final StringItem siBalance =
        new StringItem( null, "Баланс\n" );
    private final Command cmdCallClient =
        new Command( "Звонок клиенту\n", Command.ITEM, 1 );
    private final StringItem siMainStats =
        new StringItem( null, "Статистика\n" );
    private final StringItem siAbout =
        new StringItem( null, "О программе\n" );
    /**
     * Arrival time in minutes. The NUMERIC constraint with a two-character limit allows 0 to 99.
     * doRequestGetOrder sends nothing while this field is empty.
     */
    private final TextField tfTime =
        new TextField( "Время подачи, минут", "",
                       2, TextField.NUMERIC );
    /**
     * The login name field is NUMERIC, so only digits can be typed. Its value goes into every URL
     * unencoded, while the password goes through encodeParam.
     */
    private final TextField tfUsername =
        new TextField( "Имя", "", 10, TextField.NUMERIC );
    private final TextField tfPassword =
        new TextField( "Пароль", "", 10, TextField.ANY );
    /**
     * Fare entered when finishing a trip. doRequestOrderFinished ignores an empty value or
     * anything below 70.
     */
    private final TextField tfMoneyTaken =
        new TextField( "Взято денег у клиента", "",
                       10, TextField.NUMERIC );
    /**
     * A player is null when initPlayer failed. playMusicNotify then skips the sound. Each field is
     * replaced by a fresh player after its tune reaches endOfMedia.
     */
    private Player player_on_new_order;
    private Player player_on_assign;
    private Player player_on_reject;
    /**
     * True while the server is expected to confirm a cancellation. It comes either from the
     * server's flag_waiting_for_cancel or from an OK answer to cancel_order. While it is true,
     * every active-order state is shown as fLockedWait instead of its own form.
     */
    private boolean cancel_request_in_process = false;
    /**
     * The screen that was current when a cancel command was issued.
     */
    private Displayable cancelled_from = null;
    /**
     * True while the user is on the order screens. Only then do state changes push the chosen form
     * onto the display. Leaving via cmdReturnToMenuFromOrder clears it, so later state changes
     * update the form silently.
     */
    private boolean in_order = false;
    /** Текущее состояние программы */
    private int current_order_state = 0;
    /**
     * The form for the current state, or an explicit override such as fLockedWait set through the
     * one-argument updateCurrentOrderWindow. It is null until first computed.
     */
    private Displayable current_order_form = null;
    /** Данные с сервера */
    private final TaxistState current_TaxistState = new TaxistState();
    private String username;
    private String password;
    /**
     * Opened by loadLogin in startApp and closed at the end of saveLogin.
     */
    private RecordStore rs;
    /**
     * updateOrdersWorker runs the sync and order-list requests. requestWorker runs the per-order
     * actions, balance, region and version calls. Keeping them apart lets the periodic list fetch
     * proceed while an order action waits.
     */
    private BackgroundWorker updateOrdersWorker;
    private BackgroundWorker requestWorker;
    /**
     * order_list_timer drives the periodic list fetch, request_retry_timer re-sends failed
     * requests, and probe_order_timer re-polls assignment and cancellation. stopAllWorkers cancels
     * all three.
     */
    private final Timer order_list_timer = new Timer();
    private final Timer request_retry_timer = new Timer();
    private final Timer probe_order_timer = new Timer();
    /**
     * requestPacket is the parse target of each list fetch. Once compared with currentPacket it is
     * copied into it, so currentPacket always holds the last fully received list that the screens
     * are built from.
     */
    private final OrdersPacket currentPacket = new OrdersPacket();
    private final OrdersPacket requestPacket = new OrdersPacket();
    /**
     * The default command of every main-menu StringItem. The item argument of
     * commandAction(Command, Item) decides what it opens.
     */
    private final Command cmdMainMenu =
        new Command( "Выбрать", Command.SCREEN, 1 );
    private final Command cmdRefreshBalance =
        new Command( "Запросить баланс", Command.OK, 10 );
    /**
     * Exit from the main menu only opens fConfirmQuit. cmdFinalQuit, on that form and on the login
     * form, actually stops the workers and exits.
     */
    private final Command cmdTryQuit =
        new Command( "Выход",
                     Command.EXIT, 10 );
    private final Command cmdFinalQuit =
        new Command( "Выйти",
                     Command.EXIT, 10 );
    /**
     * Returns from fShowOrder to whichever order list it was opened from, as recorded in
     * last_orders.
     */
    private final Command cmdReturnToOrders =
        new Command( "Назад",
                     Command.BACK, 10 );
    /**
     * Set when an order is opened from lAllOrders or lOrdersInMyRegion. It is null until then.
     */
    private List last_orders;
    private final Command cmdReturnToMenu =
        new Command( "Назад",
                     Command.BACK, 10 );
    /**
     * Used on every order form. Besides showing fMain, it clears in_order so state changes stop
     * switching the display.
     */
    private final Command cmdReturnToMenuFromOrder =
        new Command( "Назад",
                     Command.BACK, 10 );
    private final Command cmdCancelOrder =
        new Command( "Отказ",
                     Command.CANCEL, 1 );
    /**
     * The select command of lDelayedOrders. It turns the highlighted delayed order into the
     * current order and reports moving out.
     */
    private final Command cmdMovingOutOnDelayed =
        new Command( "Поехал",
                     Command.SCREEN, 0 );
    private final Command cmdCancelDelayed =
        new Command( "Отменить",
                     Command.CANCEL, 1 );
    /**
     * showOrder adds this to fShowOrder only while the driver is in SC_NO_ORDER. Otherwise it
     * stays removed.
     */
    private final Command cmdGetOrder =
        new Command( "Запросить",
                     Command.OK, 1 );
    private final Command cmdAccept =
        new Command( "Подтвердить",
                     Command.OK, 1 );
    private final Command cmdMovingOut =
        new Command( "Поехал",
                     Command.OK, 1 );
    private final Command cmdHasArrived =
        new Command( "Приехал",
                     Command.OK, 1 );
    private final Command cmdCancelArrive =
        new Command( "Не приеду",
                     Command.CANCEL, 1 );
    private final Command cmdClientCome =
        new Command( "Клиент пришел",
                     Command.OK, 1 );
    private final Command cmdCancelWait =
        new Command( "Не дождался",
                     Command.CANCEL, 1 );
    private final Command cmdInviteClient =
        new Command( "Позвать клиента",
                     Command.ITEM, 1 );
    private final Command cmdOrderFinished =
        new Command( "Довез",
                     Command.OK, 1 );
    private final Command cmdBackFromRegions =
        new Command( "Назад",
                     Command.BACK, 1 );
    /**
     * The select command of lBigRegions. commandAction runs doActionAfterBigRegions with the
     * action saved by showBigRegions.
     */
    private final Command cmdSelectRegion =
        new Command( "Выбрать",
                     Command.SCREEN, 0 );
    private final Command cmdSelectOrder =
        new Command( "Показать",
                     Command.SCREEN, 0 );
    private final Command cmdLogin =
        new Command( "Войти",
                     Command.SCREEN, 0 );
    /**
     * Offered on the login form. It starts the same update path as the About screen's update item.
     */
    private final Command cmdUpdate =
        new Command( "Обновить",
                     Command.HELP, 1 );
    /** 
     Окошко со списком всех заказов 
     */
    private final List lAllOrders =
        new List( "Все заказы", Choice.IMPLICIT );
    /**
     Окошко со списком всех заказов на моем регионе.
     */
    private final List lOrdersInMyRegion =
        new List( "Заказы по региону", Choice.IMPLICIT );
    /**
     * Shows current_TaxistState.delayed_orders. updateDelayedOrders adds one blank row after them,
     * which the command checks rule out by comparing with delayed_orders_count.
     */
    private final List lDelayedOrders =
        new List( "Отложенные заказы", Choice.IMPLICIT );
    /** Текущий заказ */
    private final TaxiOrder current_order =
        new TaxiOrder();
    /**
     * Set in startApp. Before that, any method that uses it would fail.
     */
    public Display display;
    /** Статус ожидания ответа на заявку: Жду решения
     оператора по заказу: ... */
    private final StringItem siWaitingForAssign = new StringItem(
        "", "" );
    /** Статус: Вам отдали отложенный заказ.
     Подтвердите или откажитесь: ... */
    private final StringItem siAccept = new StringItem(
        "", "" );
    /** Статус: Вам отдали заказ. Подтвердите выезд или откажитесь: ... */
    private final StringItem siMovingOut = new StringItem(
        "", "" );
    /** Статус: Едем на заказ: ... */
    private final StringItem siOnTheWay = new StringItem(
        "", "" );
    /** Статус: Везем клиента: ... */
    private final StringItem siWithClient = new StringItem(
        "", "" );
    /** Статус: Ждем клиента ... */
    private final StringItem siWaitingForClient = new StringItem(
        "", "" );
    /** Детали заказа в форме просмотра */
    private final StringItem siOrderDetails = new StringItem( "", "" );
    /**
     * Body of fLockedWait. Each request that locks the order screen rewrites its text first to
     * name the pending action.
     */
    private final StringItem siLockedWait = new StringItem( "Ждите ", "" );
    
    /**
     * Every form is built in startApp or initOrderForms. fMain being non-null is how startApp
     * knows setup is done.
     */
    private Form fUnknown;
    private Form fNoOrder;
    private Form fShowOrder;
    private Form fWaitingForAssign;
    private Form fAccepting;
    private Form fMovingOut;
    private Form fOnTheWay;
    private Form fWaitingForClient;
    private Form fWithClient;
    private Form fLogin;
    private Form fConfirmQuit;
    private Form fLockedWait;
    private Form fMain;
    private Form fBalance;
    private Form fAbout;
    /**
     * Items on fAbout. They share cmdAbout as their default command, and commandAction(Command,
     * Item) splits on which item fired.
     */
    private final StringItem siCheckVersion = new StringItem( null,
                                                              "Проверить версию\n" );
    private final StringItem siUpdateProgram = new StringItem( null,
                                                               "Обновить\n" );
    private final StringItem siAboutStatus = new StringItem( null,
                                                     "Версия " + Integer.toString( ver ) + "\n" );
    /**
     * Its label matches cmdMainMenu, but it is a separate object, which lets commandAction tell
     * About actions from menu actions.
     */
    private final Command cmdAbout =
        new Command( "Выбрать", Command.SCREEN, 1 );
    private static final int MENU_STYLE = 1;

    /**
     * Maps current_order_state to its form. Every state from SC_ACCEPTING up shows fLockedWait
     * instead while a cancellation is pending, and SC_SENDING_REQUEST always does. A value outside
     * the cases keeps the previous form. The form goes on screen only when in_order is set. The
     * status line is rebuilt in every case, so the main menu stays current even when the driver is
     * elsewhere.
     */
    void updateCurrentOrderWindow()
    {
        switch( current_order_state ) {
        case SC_UNKNOWN:
	    current_order_form = fUnknown;
	    break;
        case SC_SENDING_REQUEST:
            current_order_form = fLockedWait;
            break;
        case SC_NO_ORDER:
            current_order_form = fNoOrder;
            break;
        case SC_WAITING_FOR_ASSIGN:
            current_order_form = fWaitingForAssign;
            break;
        case SC_ACCEPTING:
            // For example, SC_MOVING_OUT with cancel_request_in_process true shows fLockedWait
            // instead of fMovingOut.
            if( cancel_request_in_process )
                current_order_form = fLockedWait;
            else
                current_order_form = fAccepting;
            break;
        case SC_MOVING_OUT:
            if( cancel_request_in_process )
                current_order_form = fLockedWait;
            else
                current_order_form = fMovingOut;
            break;
        case SC_ON_THE_WAY:
            if( cancel_request_in_process )
                current_order_form = fLockedWait;
            else
                current_order_form = fOnTheWay;
            break;
        case SC_WITH_CLIENT:
            if( cancel_request_in_process )
                current_order_form = fLockedWait;
            else
                current_order_form = fWithClient;
            break;
        case SC_WAITING_FOR_CLIENT:
            if( cancel_request_in_process )
                current_order_form = fLockedWait;
            else
                current_order_form = fWaitingForClient;
            break;
        }
        // When the driver is on another screen, only current_order_form changes, and
        // switchToCurrentOrderWindow shows it later.
        if( in_order )
            display.setCurrent( current_order_form );
        composeMainStatus();
    }

    /**
     * Overrides the shown order form without touching the state or the status line. The doRequest
     * action methods use it to put up fLockedWait while a call is pending. The next switchMode
     * replaces the override with the form for the new state.
     */
    void updateCurrentOrderWindow( Displayable window )
    {
        current_order_form = window;
        if( in_order )
            display.setCurrent( current_order_form );
    }

    /**
     * Setting in_order first makes later state changes follow the driver on this screen. The form
     * is computed lazily the first time, since current_order_form starts as null.
     */
    void switchToCurrentOrderWindow()
    {
        in_order = true;

        if( current_order_form == null )
            updateCurrentOrderWindow();
        display.setCurrent( current_order_form );
    }
    
    /**
     * The single place that both changes the state and redraws. Calling it with
     * current_order_state only redraws, which is how cancel replies restore the normal form after
     * fLockedWait.
     */
    void switchMode( int newState )
    {
        current_order_state = newState;
        updateCurrentOrderWindow();
    }

    /**
     Инициализация форм, отображающих заказ.
     */
    void initOrderForms()
    {
        // форма установки связи
        fUnknown = new Form( "Установка связи с сервером" );
        // Every order form gets cmdReturnToMenuFromOrder rather than cmdReturnToMenu, so that
        // leaving an order screen also clears in_order.
        fUnknown.addCommand( cmdReturnToMenuFromOrder );
        fUnknown.setCommandListener( this );
        
        // форма Я свободен
        fNoOrder = new Form( "Нет текущего заказа" );
        fNoOrder.addCommand( cmdReturnToMenuFromOrder );
        fNoOrder.setCommandListener( this );
        // One form serves for viewing any order from either list. showOrder refills siOrderDetails
        // and decides whether cmdGetOrder is attached. tfTime lives here so the arrival time is
        // entered next to the order.
        fShowOrder = new Form( "Просмотр заказа", new Item[] {
            siOrderDetails, tfTime } );
        fShowOrder.addCommand( cmdReturnToOrders );
        fShowOrder.setCommandListener( this );
        // Shown by cmdTryQuit. cmdFinalQuit exits, and cmdReturnToMenu goes back to fMain.
        fConfirmQuit = new Form( "Выход", new Item[] { new StringItem( "",
                                                                       "Вы действительно хотите выйти из программы?" ) } );
        fConfirmQuit.addCommand( cmdFinalQuit );
        fConfirmQuit.addCommand( cmdReturnToMenu );
        fConfirmQuit.setCommandListener( this );
        //-----Жду решения опретора
        fWaitingForAssign =
            new Form( "Жду решения", new Item[] { siWaitingForAssign } );
        fWaitingForAssign.addCommand( cmdReturnToMenuFromOrder );
        fWaitingForAssign.setCommandListener( this );
        //-----Принимаем отложенный заказ, подтвердите
        fAccepting =
            new Form( "Заказ получен", new Item[] { siAccept } );
        // Each order form carries only the commands for its state's allowed moves. Here that is
        // refusing the assigned delayed order or confirming it with doRequestAccept.
        fAccepting.addCommand( cmdCancelOrder );
        fAccepting.addCommand( cmdReturnToMenuFromOrder );
        fAccepting.addCommand( cmdAccept );
        fAccepting.setCommandListener( this );

        //-----Принимаем онлайн-заказ, подтвердите выезд
        fMovingOut =
            new Form( "Заказ получен", new Item[] { siMovingOut } );
        // For an order that is not delayed, confirming means moving out at once through
        // doRequestMovingOut.
        fMovingOut.addCommand( cmdCancelOrder );
        fMovingOut.addCommand( cmdReturnToMenuFromOrder );
        fMovingOut.addCommand( cmdMovingOut );
        fMovingOut.setCommandListener( this );

        //----Едем к клиенту
        fOnTheWay =
            new Form( "Едем к клиенту", new Item[] { siOnTheWay } );
        // On the way the driver can report arrival, refuse with cmdCancelArrive, or ask the server
        // to call the client.
        fOnTheWay.addCommand( cmdCancelArrive );
        fOnTheWay.addCommand( cmdHasArrived );
        fOnTheWay.addCommand( cmdReturnToMenuFromOrder );
        fOnTheWay.addCommand( cmdCallClient );
        fOnTheWay.setCommandListener( this );

        //----Приехал но сидит в машине, ждет клиента...
        fWaitingForClient =
            new Form( "Ждем клиента", new Item[] { siWaitingForClient } );
        // While waiting, the driver can report that the client came, give up with cmdCancelWait,
        // or ask for the client to be invited or called.
        fWaitingForClient.addCommand( cmdClientCome );
        fWaitingForClient.addCommand( cmdCancelWait );
        fWaitingForClient.addCommand( cmdInviteClient );
        fWaitingForClient.addCommand( cmdReturnToMenuFromOrder );
        fWaitingForClient.addCommand( cmdCallClient );
        fWaitingForClient.setCommandListener( this );
        //-----Клиент сел, везем...
        fWithClient = new Form( "Везем клиента", new Item[] {
            siWithClient, tfMoneyTaken } );
        fWithClient.addCommand( cmdOrderFinished );
        fWithClient.addCommand( cmdReturnToMenuFromOrder );
        fWithClient.addCommand( cmdCancelOrder );
        fWithClient.addCommand( cmdCallClient );
        fWithClient.setCommandListener( this );
    }
    
    /**
     * Builds the main-menu status line from the state, the current order and the region. States
     * without a case, SC_UNKNOWN and SC_SENDING_REQUEST, keep the initial text. Every active-order
     * state reports a cancel in progress when cancel_request_in_process is set.
     */
    void composeMainStatus()
    {
        String s_stat = "Установка связи с сервером";
        String s_order = "";
        switch( current_order_state ) {
        case SC_NO_ORDER:
            s_stat = "Свободен";
            break;
        case SC_WAITING_FOR_ASSIGN:
            s_stat = "Запрашиваю заказ";
            break;
        case SC_ACCEPTING:
            if( cancel_request_in_process )
                s_stat = "Отменяю заказ";
            else
                s_stat = "Подтверждаю заказ";
            break;
        case SC_MOVING_OUT:
            if( cancel_request_in_process )
                s_stat = "Отменяю выезд";
            else
                s_stat = "Подтверждаю выезд";
            break;
        case SC_ON_THE_WAY:
            if( cancel_request_in_process )
                s_stat = "Отменяю заказ";
            else
                s_stat = "Еду на заказ";
            break;
        case SC_WAITING_FOR_CLIENT:
            if( cancel_request_in_process )
                s_stat = "Отменяю заказ";
            else
                s_stat = "Жду клиента";
            break;
        case SC_WITH_CLIENT:
            if( cancel_request_in_process )
                s_stat = "Отменяю заказ";
            else
                s_stat = "Везу клиента";
            break;
        }
        
        // Only states after SC_NO_ORDER carry an order, so states 0 and 1 leave the order part
        // empty.
        if( current_order_state > SC_NO_ORDER )
            s_order = current_order.composeDescription();

        // current_region is 1-based, so region 3 reads row 2 of lBigRegions. The 0 case gets
        // separate text because getString(-1) would throw.
        if( current_region != 0 ) {
            siMainStatus.setText( "Состояние: " + s_stat + " " + s_order +
                                  ", регион: " + lBigRegions.getString( current_region - 1 )
                                  + "\n" );
        } else {
            siMainStatus.setText( "Состояние: " + s_stat + " " + s_order +
                                  ", регион: не выбран\n" );
        }
    }

    /**
     * Builds a MIDI player from a classpath resource. It realizes and prefetches the player so
     * that start can play at once, raises its volume and subscribes this MIDlet to its events. Any
     * exception is swallowed. The method returns null if creation itself failed, or the player as
     * set up so far if a later step failed.
     */
    private Player initPlayer( String path )
    {
        Player player = null;
        
        try {
            player = Manager.createPlayer( getClass().getResourceAsStream( path ),
                                           "audio/midi" );
            player.realize();
            player.prefetch();
            
            VolumeControl vc =
                (VolumeControl)player.getControl( "VolumeControl" );
            vc.setLevel( 99 );
            player.addPlayerListener( this );
        }
        catch( Exception e ) {}
        return player;
    }
    
    /**
     * Each player plays once and then reaches endOfMedia. The player is then released and a fresh
     * prefetched one is built for the same tune, so the next notification starts from the
     * beginning. The identity checks compare against the fields before they are reassigned, so
     * only the finished player's slot is replaced.
     */
    public void playerUpdate( Player player, String eventName, Object eventData )
    {
        if( eventName != null && eventName.equals( "endOfMedia" ) )
            try {
                releasePlayer( player );
                if( player == player_on_new_order )
                    player_on_new_order = initPlayer( MIDI_NEW_ORDER );
                else if( player == player_on_assign )
                    player_on_assign = initPlayer( MIDI_ASSIGN_ORDER );
                else if( player == player_on_reject )
                    player_on_reject = initPlayer( MIDI_REJECT );
            }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Steps the player down one state at a time. Each check rereads the state after the previous
     * step, so a STARTED player is stopped (becoming PREFETCHED), then deallocated (becoming
     * REALIZED), then closed. A null player is ignored.
     */
    private static void releasePlayer( Player player )
        throws MediaException
    {
        if( player != null ) {
            if( player.getState() == Player.STARTED )
                player.stop();
            if( player.getState() == Player.PREFETCHED )
                player.deallocate();
            if( player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED )
                player.close();
        }
    }

    /* Выполняет действие, выбранное перед показом списка больших регионов */
    void doActionAfterBigRegions( int action )
    {
        // Only the set-current-region action does any work. It runs when cmdSelectRegion fires on
        // lBigRegions.
        switch( action ) {
        case AABR_SET_CURRENT_REGION: {
            // Converts the 0-based list row to the 1-based region number. Picking the first row
            // gives region 1.
            current_region = lBigRegions.getSelectedIndex() + 1;
            String url = starturl + "set_region?" + 
                "login=" + username +
                "&password=" + encodeParam( password ) +
                "&region=" + Integer.toString( current_region );
            // Passes no parser or handlers, so the server's reply is not examined. The local
            // region changes at once, whatever the server answers.
            enqueueRequest( new UrlRequestor( this, url, null, null, null ) );
            composeMainStatus();
            // Refilters the cached order list for the new region without waiting for a new fetch,
            // then retitles the region list and returns to the menu.
            updateOrderList( current_region );
            setOrdersTitle( current_region );
            display.setCurrent( fMain );
            } break;
        case AABR_SET_REGION_FILTER: {
        } break;
        }
    }

    /**
     * Saves the action and the current screen before showing the list, so cmdSelectRegion knows
     * what to do and cmdBackFromRegions knows where to return.
     */
    void showBigRegions( int actionAfterBigRegions )
    {
        action_after_big_regions = actionAfterBigRegions;
        screen_back_from_regions = display.getCurrent();
        display.setCurrent( lBigRegions );
    }

    /**
     * Builds the whole UI once, loads the saved login and starts both workers. The order matters:
     * forms and players exist before any command can fire, and the workers start last, after
     * fLogin is shown.
     */
    public void startApp() {
        // после паузы всё уже создано и запущено
        if( fMain != null )
            return;
        display = Display.getDisplay( this );
        player_on_new_order = initPlayer( MIDI_NEW_ORDER );
        player_on_assign = initPlayer( MIDI_ASSIGN_ORDER );
        player_on_reject = initPlayer( MIDI_REJECT );
        initOrderForms();
        fMain = new Form( "МОБИЛЬНЫЙ ТЕРМИНАЛ" );
        // The array order is the order in which the entries appear on fMain below the status line.
        StringItem [] menu_items = new StringItem[] { siCurrentOrder, siOrderInMyRegion,
                                                      siAllOrders, siSelectRegion, siDelayedOrders,
                                                      siBalance, siAbout };
        // siCurrentBalance is declared near the end of the class, but as an instance field it is
        // already initialized when startApp runs.
        fBalance = new Form( "Баланс",
                             new Item[] { siCurrentBalance } );
        fBalance.addCommand( cmdRefreshBalance );
        fBalance.addCommand( cmdReturnToMenu );
        fBalance.setCommandListener( this );
        fAbout = new Form( "О программе" );
        fAbout.append( siAboutStatus );
        fAbout.append( siCheckVersion );
        fAbout.append( siUpdateProgram );
        siCheckVersion.setItemCommandListener( this );
        siCheckVersion.setDefaultCommand( cmdAbout );
        siCheckVersion.setLayout( Item.LAYOUT_LEFT );
        siUpdateProgram.setItemCommandListener( this );
        siUpdateProgram.setDefaultCommand( cmdAbout );
        siUpdateProgram.setLayout( Item.LAYOUT_LEFT );
        fAbout.addCommand( cmdReturnToMenu );
        fAbout.setCommandListener( this );
        fMain.addCommand( cmdTryQuit );
        fMain.setCommandListener( this );
        fMain.append( siMainStatus );
        // Gives every menu entry the same default command and listener, so one branch in
        // commandAction(Command, Item) serves them all.
        for( int i=0; i<menu_items.length; i++ ) {
            menu_items[i].setLayout( Item.LAYOUT_LEFT );
            menu_items[i].setDefaultCommand( cmdMainMenu );
            menu_items[i].setItemCommandListener( this );
            fMain.append( menu_items[i] );
        }
        lOrdersInMyRegion.addCommand( cmdReturnToMenu );
        // With a select command set, choosing a row fires cmdSelectOrder instead of the implicit
        // List.SELECT_COMMAND.
        lOrdersInMyRegion.setSelectCommand( cmdSelectOrder );
        lOrdersInMyRegion.setCommandListener( this );
        lAllOrders.addCommand( cmdReturnToMenu );
        lAllOrders.setSelectCommand( cmdSelectOrder );
        lAllOrders.setCommandListener( this );
        lDelayedOrders.addCommand( cmdReturnToMenu );
        lDelayedOrders.setSelectCommand( cmdMovingOutOnDelayed );
        lDelayedOrders.addCommand( cmdCancelDelayed );
        lDelayedOrders.setCommandListener( this );
        lBigRegions.addCommand( cmdBackFromRegions );
        lBigRegions.setSelectCommand( cmdSelectRegion );
        lBigRegions.setCommandListener( this );
        fLogin = new Form( "Вход в систему", new Item[] { tfUsername, tfPassword } );
        fLogin.addCommand( cmdLogin );
        fLogin.addCommand( cmdFinalQuit );
        fLogin.addCommand( cmdUpdate );
        fLogin.setCommandListener( this );
        fLockedWait = new Form( "Отправляю запрос", new Item[] { siLockedWait } );
        fLockedWait.addCommand( cmdReturnToMenuFromOrder );
        fLockedWait.setCommandListener( this );
        display = Display.getDisplay( this );
        try {
            // On a record-store failure the trace is printed, and the login form still opens with
            // whatever username and password hold.
            loadLogin();
        }
        catch( RecordStoreException e ) {
            e.printStackTrace();
        }
        tfUsername.setString( username );
        tfPassword.setString( password );
        display.setCurrent( fLogin );
        composeMainStatus();
        // Both workers start only after the UI exists. The first request is queued by cmdLogin
        // through doRequestInitialState.
        updateOrdersWorker = new BackgroundWorker();
        updateOrdersWorker.start();
        requestWorker = new BackgroundWorker();
        requestWorker.start();
    }
    
    /**
     * index points into currentPacket.orders. The lOrdersInMyRegion path converts its row through
     * order_mapping first. Removing cmdGetOrder before a possible re-add keeps it from staying on
     * the form once the driver has an order. Only a free driver gets the order copied into
     * current_order, which doRequestGetOrder later reads.
     */
    void showOrder( int index )
    {
        siOrderDetails.setText( currentPacket.orders[index].composeDescription() );
        fShowOrder.removeCommand( cmdGetOrder );
        if( current_order_state == SC_NO_ORDER ) {
            fShowOrder.addCommand( cmdGetOrder );
            current_order.copyFrom( currentPacket.orders[index] );
        }
        display.setCurrent( fShowOrder );
    }

    /**
     * Sends the build's own ver and compares the caller's version with the server's last_version.
     * For example, 16 against 17 shows the advice to update, and 16 against 16 shows that no
     * update is needed. A failed request retries every REQUEST_RETRY_INTERVAL with the same
     * version, with no limit on attempts.
     */
    public void doRequestCheckVersion( final int version )
    {
        String url = starturl + "check_version?ver=" + Integer.toString( ver );
        enqueueRequest( new UrlRequestor( this, url, new VersionParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  VersionParser v = (VersionParser)parser;
                                                  if( version < v.last_version )
                                                      siAboutStatus.setText(
                                                                            "Ваша версия " +
                                                                            Integer.toString( ver ) + " , версия на сервере " +
                                                                            Integer.toString( v.last_version ) +
                                                                            ", рекомендуется обновить программу\n" );
                                                  else
                                                      siAboutStatus.setText(
                                                                            "Обновление не требуется\n" );
                                                  playRequestDoneNotification();
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestCheckVersion( version );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          }
                                          ) ); 
    }

    /**
     * Handles the default commands of StringItems, telling the sender apart by identity. Menu
     * entries switch screens, and the two About items start a version check or an update.
     */
    public void commandAction( Command command, Item item )
    {
        if( command == cmdMainMenu ) {
            if( item == siCurrentOrder ) {
                switchToCurrentOrderWindow();
            } else if( item == siOrderInMyRegion ) {
                display.setCurrent( lOrdersInMyRegion );
            } else if( item == siAllOrders ) {
                display.setCurrent( lAllOrders );
            } else if( item == siSelectRegion ) {
                showBigRegions( AABR_SET_CURRENT_REGION );
            } else if( item == siDelayedOrders ) {
                display.setCurrent( lDelayedOrders );
            } else if( item == siBalance ) {
                display.setCurrent( fBalance );
            } else if( item == siAbout ) {
                display.setCurrent( fAbout );
            }
        } else if( command == cmdAbout ) {
            if( item == siCheckVersion ) {
                doRequestCheckVersion( ver );
            } else if( item == siUpdateProgram ) {
                updateMidlet( updateurl );
            }
        }
    }

    /**
     * Queues work on requestWorker, used for per-order actions and other one-off calls.
     */
    private void enqueueRequest( Runnable work )
    {
        requestWorker.enqueue( work );
    }

    /**
     * Queues work on updateOrdersWorker, used for the initial state and the periodic order list.
     */
    private void enqueueSync( Runnable work )
    {
        updateOrdersWorker.enqueue( work );
    }

    /**
     * Rebuilds lDelayedOrders from the cached state. When there is at least one order, the first
     * is selected and a blank row is appended. With two delayed orders the list has three rows,
     * and row 2 is the blank one, which the cmdMovingOutOnDelayed and cmdCancelDelayed checks
     * reject.
     */
    void updateDelayedOrders()
    {
        lDelayedOrders.deleteAll();
        for( int i=0; i<current_TaxistState.delayed_orders_count; i++ )
            lDelayedOrders.append( current_TaxistState.delayed_orders[i].composeDescription(), null );
        if( lDelayedOrders.size() > 0 ) {
            lDelayedOrders.setSelectedIndex( 0, true );
            // пустая строка в конце списка
            lDelayedOrders.append( "  ", null );
            lDelayedOrders.setFitPolicy( Choice.TEXT_WRAP_ON );
        }
    }

    /**
     * Translates the server's numeric order-state code into the local SC_ state, copies the
     * server's current order and refreshes that state's status text. Codes 3 and 4 both become
     * SC_ON_THE_WAY, and code 2 splits on the order's delayed flag. A code outside 0..6 leaves the
     * state unchanged. Pending assignment or cancellation restarts its probing. The caller redraws
     * afterward.
     */
    void updateOrderState()
    {
        cancel_request_in_process = current_TaxistState.flag_waiting_for_cancel;
        switch( current_TaxistState.current_order_state ) {
        case 0:
            current_order_state = SC_NO_ORDER;
            break;
        case 1:
            current_order.copyFrom( current_TaxistState.current_order );
            // ждем завки
            current_order_state = SC_WAITING_FOR_ASSIGN;
            setWaitingForAssignStatus();
            // пошлем запрос по проверки
            doRequestIsOrderAssigned( current_order.index );
            break;
        case 2:
            current_order.copyFrom( current_TaxistState.current_order );
            // Code 2 means an order has been given to the driver. A delayed order must be accepted
            // into the delayed list, while a regular one must be confirmed by moving out.
            if( current_order.delayed ) {
                current_order_state = SC_ACCEPTING;
                setAcceptingStatus();
            } else {
                current_order_state = SC_MOVING_OUT;
                setMovingOutStatus();
            }
            if( current_TaxistState.flag_waiting_for_cancel )
                doRequestIsOrderCancelled( current_order.index );
            break;
        case 3:
        case 4:
            current_order.copyFrom( current_TaxistState.current_order );
            current_order_state = SC_ON_THE_WAY;
            setOnTheWayStatus();
            if( current_TaxistState.flag_waiting_for_cancel )
                doRequestIsOrderCancelled( current_order.index );
            break;
        case 5:
            current_order.copyFrom( current_TaxistState.current_order );
            current_order_state = SC_WAITING_FOR_CLIENT;
            setWaitingForClientStatus();
            if( current_TaxistState.flag_waiting_for_cancel )
                doRequestIsOrderCancelled( current_order.index );
            break;
        case 6:
            current_order.copyFrom( current_TaxistState.current_order );
            current_order_state = SC_WITH_CLIENT;
            setWithClientStatus();
            if( current_TaxistState.flag_waiting_for_cancel )
                doRequestIsOrderCancelled( current_order.index );
            break;
        }
    }

    /**
     * The delay is in milliseconds, as Timer.schedule takes it, so REQUEST_RETRY_INTERVAL of 5000
     * waits five seconds. All retries share one timer, which runs its tasks one after another on
     * its own thread.
     */
    void createRetryTimer( TimerTask r, int seconds )
    {
        request_retry_timer.schedule( r, seconds );
    }

    
    void playResyncNotification()
    {
        AlertType.WARNING.playSound( display );
    }
    
    // повторить этот запрос по интервалу
    private void doRequestInitialState()
    {
        // Sends the last sync stamp held in current_TaxistState along with the version and
        // credentials.
        String url = starturl + "get_current_state_regions?ver=" + Integer.toString( ver ) +
            "&" + "login=" + username + "&" + "password=" + encodeParam( password ) + 
            "&last_sync=" + Double.toString( current_TaxistState.last_sync );
        // The parser subclass clears current_TaxistState before each parse, so delayed orders and
        // other lists from an earlier sync do not pile up.
        enqueueSync( new UrlRequestor( this, url, new TaxistStateParser( current_TaxistState ) {
                                                       public void parseResponse( String src )
                                                       {
                                                           current_TaxistState.clean();
                                                           super.parseResponse( src );
                                                       }
                                                   },
                                                   new OkHandler() {
                                                       // Applies a fresh sync in order: region and its
                                                       // highlight, delayed list, order state, order form,
                                                       // then the list packet's sync stamp. Copying
                                                       // last_sync into currentPacket keeps the next list
                                                       // fetch from asking for another resync unless the
                                                       // server's stamp moves again. The list timer is then
                                                       // started, only on the first success.
                                                       public void run()
                                                       {
                                                           current_region = current_TaxistState.current_big_region;
                                                           if( current_region != 0 )
                                                               lBigRegions.setSelectedIndex( current_region-1, true );
                                                           current_sync = current_TaxistState.last_sync;
                                                           updateDelayedOrders();
                                                           updateOrderState();
                                                           updateCurrentOrderWindow();
                                                           currentPacket.last_sync = current_TaxistState.last_sync;
                                                           setOrdersTitle( current_region );
                                                           createListOrdersTimer();
                                                           playResyncNotification();
                                                       }
                                                   },
                                                   new ErrorHandler() {
                                                       public void run()
                                                       {
                                                           // A failed sync retries itself every
                                                           // REQUEST_RETRY_INTERVAL until one succeeds, since
                                                           // nothing else starts the list timer.
                                                           createRetryTimer( new TimerTask() {
                                                                                 public void run()
                                                                                 {
                                                                                     doRequestInitialState();
                                                                                 }
                                                                             }, REQUEST_RETRY_INTERVAL );
                                                       }
                                                   } ) );
    }
    
    /**
     * Player start failures are printed and otherwise ignored, so a missing or broken sound never
     * stops the caller.
     */
    private void playMusicNotify( Player player )
    {
        if( player == null )
            return;
        try {
            player.start();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /** Делаем запрос на список заказов */
    private void doRequestOrdersList()
    {
        // Fetches the full order list into requestPacket on updateOrdersWorker. The periodic timer
        // calls this only after tryEnqueue has taken the slot.
        String url = starturl + "list_orders_regions?ver=" + Integer.toString( ver ) +
            "&" + "login=" + username + "&" + "password=" + encodeParam( password );
        enqueueSync( new UrlRequestor( this, url, new OrdersListParser( requestPacket ),
                                       new OkHandler() {
                                           public void run()
                                           {
                                               try {
                                                   // A non-negative result from comparePackets plays
                                                   // the new-order sound.
                                                   int i = OrdersPacket.comparePackets( currentPacket, requestPacket );
                                                   if( i >= 0 )
                                                       playMusicNotify( player_on_new_order );
                                                   // Must be read before copyFrom, which overwrites
                                                   // currentPacket.last_sync. A changed stamp means the
                                                   // driver's own state may have moved on the server,
                                                   // so a full initial-state sync follows.
                                                   boolean need_sync = currentPacket.last_sync != requestPacket.last_sync;
                                                   currentPacket.copyFrom( requestPacket );
                                                   current_sync = currentPacket.last_sync;
                                                   updateOrderList( current_region );
                                                   if( need_sync ) {
                                                       doRequestInitialState();
                                                   }
                                               } finally {
                                                   // The finally block frees the tryEnqueue slot even
                                                   // if the list update throws. Otherwise every later
                                                   // timer tick would be skipped.
                                                   dequeue( 0 );
                                               }
                                           }
                                       },
                                       new ErrorHandler() {
                                           public void run()
                                           {
                                               // A failed fetch only frees the slot. The next timer
                                               // tick, at most ORDERS_UPDATE_DELAY later, serves as
                                               // the retry.
                                               dequeue( 0 );
                                           }
                                       } ) );
    }

    /**
     * Rebuilds both order lists from currentPacket and refills order_mapping. With bigRegion 0,
     * every order goes into both lists. Otherwise an order goes into the region list when its
     * p1_region appears in region_mapping[bigRegion-1], or when its region is 0. For example, with
     * bigRegion 4 the row is {13,14,15,16,24,25,26,27,28}, so an order in region 24 is shown and
     * one in region 30 is not.
     */
    void updateOrderList( int bigRegion )
    {
        int last_index_all, last_index_my;
        // Selections are saved before deleteAll, so the driver's place in each list survives the
        // periodic refresh.
        last_index_all = lAllOrders.getSelectedIndex();
        last_index_my = lOrdersInMyRegion.getSelectedIndex();
        order_mapping_count = 0;
        lAllOrders.deleteAll();
        lOrdersInMyRegion.deleteAll();
        
        for( int i=0; i<currentPacket.orderCount; i++ ) {
            String s;

            s = currentPacket.orders[i].shortDescription();
            if( bigRegion != 0 ) {
                boolean add = false;
                int region = currentPacket.orders[i].p1_region;
                if( region != 0 ) {
                    for( int j=0; j<region_mapping[bigRegion-1].length; j++ )
                        if( region_mapping[bigRegion-1][j] == region ) {
                            add = true;
                            break;
                        }
                } else
                    add = true;
                if( add ) {
                    order_mapping[order_mapping_count] = i;
                    order_mapping_count++;
                    lOrdersInMyRegion.append( s, null );
                }
            } else {
                order_mapping[order_mapping_count] = i;
                order_mapping_count++;
                lOrdersInMyRegion.append( currentPacket.orders[i].shortDescription(), null );
            }
            // lAllOrders always gets every order, so its rows match currentPacket indexes one to
            // one, and showOrder can use its row index directly.
            lAllOrders.append( s, null );
        }

        // Clamps the old selection into the new range. For example, a saved index 7 with five rows
        // becomes 4, and a saved -1 from an empty list becomes 0.
        if( lAllOrders.size() > 0 ) {
            if( last_index_all >= lAllOrders.size() )
                last_index_all = lAllOrders.size() - 1;
            else if( last_index_all < 0 )
                last_index_all = 0;
            lAllOrders.setSelectedIndex( last_index_all, true );
        }
        if( lOrdersInMyRegion.size() > 0 ) {
            if( last_index_my >= lOrdersInMyRegion.size() )
                last_index_my = lOrdersInMyRegion.size() - 1;
            else if( last_index_my < 0 )
                last_index_my = 0;
            lOrdersInMyRegion.setSelectedIndex( last_index_my, true );
        }
    }

    /**
     * Nothing is released on pause. startApp returns early on resume, because fMain already
     * exists.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Stops workers and timers before handing the update link to the platform, so no requests run
     * while the platform update starts. A failure shows an error alert that returns to fLogin.
     * notifyDestroyed then runs in every case.
     */
    private void updateMidlet( String url )
    {
        try {
            stopAllWorkers();
            platformRequest( url );
            destroyApp( true );
        } catch( Exception e ) {
            Alert a =
                new Alert( "Ошибка обновления", e.getMessage(), null,
                           AlertType.ERROR );
            a.setTimeout( 5000 );
            display.setCurrent( a, fLogin );
        } finally {
            notifyDestroyed();
        }
    }

    /**
     * Timer.cancel is final, and a cancelled Timer cannot take new tasks. This is therefore only
     * called right before the MIDlet exits.
     */
    private void stopAllWorkers()
    {
        requestWorker.stop();
        updateOrdersWorker.stop();
        order_list_timer.cancel();
        request_retry_timer.cancel();
        probe_order_timer.cancel();
    }

    //------Останавливаем все таймеры и воркеров, выходим
    void GetOfflineAndQuit()
    {
        // Stops the workers and all three timers, then exits.
        stopAllWorkers();
        destroyApp( true );
    }

    /** Кодирует значение для строки запроса: UTF-8, кроме букв и цифр - %XX */
    static String encodeParam( String s )
    {
        byte[] b;
        try {
            // UTF-8 bytes are wanted, and the platform default encoding is the fallback if UTF-8
            // is unsupported.
            b = s.getBytes( "UTF-8" );
        } catch( java.io.UnsupportedEncodingException e ) {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for( int i=0; i<b.length; i++ ) {
            // Masks to 0..255, because Java bytes are signed, and bytes from multibyte UTF-8
            // characters would otherwise be negative and index HEX out of range.
            int c = b[i] & 0xff;
            // Only ASCII letters and digits pass through. Everything else, including '-', '.', '_'
            // and space, is percent-escaped. For example, "a b" becomes "a%20b", and each Cyrillic
            // letter becomes two %XX groups.
            if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) )
                sb.append( (char)c );
            else
                sb.append( '%' ).append( HEX.charAt( c >> 4 ) ).append( HEX.charAt( c & 15 ) );
        }
        return sb.toString();
    }

    /**
     * Uppercase hex digits, indexed by nibble value 0..15 in encodeParam.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Stores the login as record 1 and the password as record 2, in the platform default encoding.
     * It relies on rs having been opened by loadLogin and closes it when done. A store with fewer
     * than two records is appended to, so a fresh store gets IDs 1 and 2.
     */
    private void saveLogin()
    {
        try {
            byte[] user_bytes = username.getBytes();
            byte[] pass_bytes = password.getBytes();
            // A store that already holds both records has them overwritten in place by record ID.
            if( rs.getNumRecords() < 2 ) {
                rs.addRecord( user_bytes, 0, user_bytes.length );
                rs.addRecord( pass_bytes, 0, pass_bytes.length );
            } else {
                rs.setRecord( 1, user_bytes, 0, user_bytes.length );
                rs.setRecord( 2, pass_bytes, 0, pass_bytes.length );
            }
            rs.closeRecordStore();
        }
        catch( RecordStoreException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the "userpass" store, creating it if missing, and keeps it open in rs for saveLogin.
     * Any record count other than exactly two yields empty credentials.
     */
    private void loadLogin() throws RecordStoreException
    {
        rs = RecordStore.openRecordStore( "userpass", true );
        int i = rs.getNumRecords();
        
        if( i == 2 ) {
            // RecordStore.getRecord returns null for a zero-length record, so empty records are
            // mapped to "" here instead of being passed to new String.
            if( rs.getRecordSize( 1 ) > 0 )
                username = new String( rs.getRecord( 1 ) );
            else
                username = "";
            if( rs.getRecordSize( 2 ) > 0 )
                password = new String( rs.getRecord( 2 ) );
            else
                password = "";
        } else {
            username = "";
            password = "";
        }
    }

    /**
     * Handles commands from every screen. The chains are separate if blocks, but each Command is a
     * distinct object, so only one branch matches any command. A few branches also check which
     * list sent the command and whether it has rows.
     */
    public void commandAction( Command c, Displayable d )
    {
        // The index check excludes the blank row that updateDelayedOrders appends after the real
        // delayed orders.
        if( c == cmdMovingOutOnDelayed && lDelayedOrders.size() > 0 &&
            lDelayedOrders.getSelectedIndex() < current_TaxistState.delayed_orders_count ) {
            // Copies the chosen delayed order into current_order, removes it from the local
            // delayed list and shows the order window. It then reports moving out, which puts up
            // fLockedWait while the call is pending.
            current_order.copyFrom( current_TaxistState.delayed_orders[lDelayedOrders.getSelectedIndex()] );
            current_TaxistState.deleteOrderByIndex( current_order.index );
            updateDelayedOrders();
            switchToCurrentOrderWindow();
            doRequestMovingOut( current_order.index );
        }

        if( c == cmdCancelDelayed && lDelayedOrders.size() > 0 &&
            lDelayedOrders.getSelectedIndex() < current_TaxistState.delayed_orders_count ) {
            cancelled_from = display.getCurrent();
            // Cancels by the delayed order's own index. current_order is left untouched, so an
            // active order is not affected.
            doRequestCancelDelayedOrder( current_TaxistState.delayed_orders[lDelayedOrders.getSelectedIndex()].index );
        } else if( c == cmdRefreshBalance ) {
            siCurrentBalance.setLabel( "Запрашиваю баланс..." );
            doRequestBalance();
        } else if( c == cmdReturnToOrders ) {
            display.setCurrent( last_orders );
        } else if( c == cmdSelectOrder && d == lAllOrders && lAllOrders.size() > 0 ) {
            last_orders = lAllOrders;
            showOrder( lAllOrders.getSelectedIndex() );
        } else if( c == cmdSelectOrder && d == lOrdersInMyRegion && lOrdersInMyRegion.size() > 0 ) {
            last_orders = lOrdersInMyRegion;
            // Rows of the region list are not packet indexes, so order_mapping translates the row.
            // With a region filter, row 0 may be packet order 3.
            showOrder( order_mapping[lOrdersInMyRegion.getSelectedIndex()] );
        } else if( c == cmdSelectRegion ) {
            doActionAfterBigRegions( action_after_big_regions );
        } else if( c == cmdBackFromRegions ) {
            // Backing out restores the highlight to the region actually in use, so a browsed but
            // unchosen row does not stay selected.
            if( current_region != 0 )
                lBigRegions.setSelectedIndex( current_region - 1, true );
            display.setCurrent( screen_back_from_regions );
        } else if( c == cmdReturnToMenu ) {
            display.setCurrent( fMain );
        }
        
        if( c == cmdReturnToMenuFromOrder ) {
            in_order = false;
            display.setCurrent( fMain );
        } else if( c == cmdUpdate ) {
            updateMidlet( updateurl );
        }
        
        // Saves the typed credentials, starts the initial-state sync and goes straight to the main
        // menu. The status line reads as connecting until the sync answers.
        if( c == cmdLogin ) {
            username = tfUsername.getString();
            password = tfPassword.getString();
            saveLogin();
            doRequestInitialState();
            display.setCurrent( fMain );
        } else if( c == cmdFinalQuit ) {
            GetOfflineAndQuit();
        } else if( c == cmdTryQuit ) {
            display.setCurrent( fConfirmQuit );
        } else if( c == cmdGetOrder ) {
            doRequestGetOrder( current_order.index );
        } else if( c == cmdMovingOut ) {
            doRequestMovingOut( current_order.index );
        }
        if( c == cmdAccept ) {
            doRequestAccept( current_order.index );
        } else if( c == cmdHasArrived ) {
            doRequestHasArrived( current_order.index );
        }
        
        if( c == cmdClientCome ) {
            doRequestClientCome( current_order.index );
        } else if( c == cmdOrderFinished ) {
            doRequestOrderFinished( current_order.index );
        } else if( c == cmdCancelOrder || c == cmdCancelArrive ||
                   c == cmdCancelWait ) {
            cancelled_from = display.getCurrent();
            doRequestCancelOrder( current_order.index );
        } else if( c == cmdInviteClient ) {
            doRequestInviteClient( current_order.index );
            // The alert returns to fWaitingForClient, the only form that carries cmdInviteClient.
            display.setCurrent( new Alert( "Запрос отправлен" ), fWaitingForClient );
            playRequestDoneNotification();
        } else if( c == cmdCallClient ) {
            doRequestCallClient( current_order.index );
            // Call requests come from several forms, so the alert returns to whichever screen is
            // current.
            display.setCurrent( new Alert( "Запрос отправлен" ), display.getCurrent() );
            playRequestDoneNotification();
        }
    }

    /**
     * Removes the first order whose index field matches, by copying each later entry one slot down
     * and decreasing orderCount. For example, [A,B,C] minus B gives A,C with a count of 2. The
     * lists are then rebuilt. If nothing matches, neither the packet nor the lists change.
     */
    void deleteVariant( TaxiOrder order )
    {
        int i = 0;
        while( i < currentPacket.orderCount ) {
            if( currentPacket.orders[i].index == order.index ) {
                for( int j=i; j<currentPacket.orderCount - 1; j++ )
                    currentPacket.orders[j].copyFrom( currentPacket.orders[j + 1] );
                currentPacket.orderCount--;
                updateOrderList( current_region );
                break;
            }
            i++;
        }
    }
    
    /**
     * Polls the order list from 500 ms after the first successful sync, then every
     * ORDERS_UPDATE_DELAY ms. A tick does nothing while a fetch still holds the tryEnqueue slot.
     * callSerially hands request creation to the display's event thread.
     */
    private void createListOrdersTimer()
    {
        if( timer_created )
            return;
        order_list_timer.scheduleAtFixedRate( new TimerTask()
            {
                public void run()
                {
                    if( tryEnqueue( 0 ) ) {
                        display.callSerially( new Runnable()
                            {
                                public void run()
                                {
                                    doRequestOrdersList();
                                }
                            } );
                    }
                }
            }, 500/* intial delay */,
            ORDERS_UPDATE_DELAY );
        timer_created = true;
    }

    /**
     * A one-shot re-probe of assignment REQUEST_RETRY_INTERVAL later. It is scheduled again each
     * time the server answers LATER.
     */
    private void createIsOrderAssignedTimer( final int order )
    {
        probe_order_timer.schedule( new TimerTask()
            {
                public void run()
                {
                    display.callSerially( new Runnable()
                        {
                            public void run()
                            {
                                doRequestIsOrderAssigned( order );
                            }
                        } );
                }
            }, REQUEST_RETRY_INTERVAL
            );
    }

    /**
     * A one-shot re-probe of cancellation. Each LATER answer from is_order_cancelled schedules the
     * next one.
     */
    private void createIsOrderCancelledTimer( final int order )
    {
        probe_order_timer.schedule( new TimerTask()
            {
                public void run()
                {
                    display.callSerially( new Runnable()
                        {
                            public void run()
                            {
                                doRequestIsOrderCancelled( order );
                            }
                        } );
                }
            }, REQUEST_RETRY_INTERVAL
            );
    }

    /** Статус Я свободен, жду решения
     * оператора ... */
    void setWaitingForAssignStatus()
    {
        // Reads current_order, so the order must be copied in before this is called.
        siWaitingForAssign.setText( "Жду решения оператора по заказу: " +
                                    current_order.composeDescription() );
    }

    /** Статус: Вам отдали отложенный заказ  */
    void setAcceptingStatus()
    {
        siAccept.setText( "Вам отдали отложенный заказ. Подтвердите или откажитесь: " +
                          current_order.composeDescription() );
    }

    /** Статус: Вам отдали заказ. Подтвердите выезд или откажитесь: ... */
    void setMovingOutStatus()
    {
        siMovingOut.setText( "Вам отдали заказ. Подтвердите выезд или откажитесь: " +
                             current_order.composeDescription() );
    }

    /** Статус: Едем на заказ: ... */
    void setOnTheWayStatus()
    {
        siOnTheWay.setText( "Едем на заказ: " + current_order.composeDescription() );
    }

    /** Статус: Ждем клиента: ... */
    void setWaitingForClientStatus()
    {
        siWaitingForClient.setText( "Ждем клиента: " + current_order.composeDescription() );
    }

    /** Статус: Везем клиента ... */
    void setWithClientStatus()
    {
        siWithClient.setText( "Везем клиента: " + current_order.composeDescription() );
    }
    
    /**
     * Plays the system INFO sound as a short confirmation that a request succeeded.
     */
    void playRequestDoneNotification()
    {
        AlertType.INFO.playSound( display );
    }

    //-------вызывается при запросе по заказу
    private void doRequestGetOrder( final int order )
    {
        // Reads the arrival minutes. An empty field sends nothing and leaves the screen as it is.
        String s = tfTime.getString();

        if( s.length() > 0 ) {
            // Parsing and reprinting normalizes the number, so "05" is sent as "5". The NUMERIC
            // field keeps parseInt from seeing letters.
            String url = starturl + "get_order?" + "login=" + username +
                "&password=" + encodeParam( password ) + 
                "&order=" + Integer.toString( order ) +
                "&arrive=" + Integer.toString( Integer.parseInt( s ) );
            // On OK the driver starts polling whether the operator assigned the order. A failed
            // send repeats the whole method, including rereading tfTime.
            enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                              new OkHandler() {
                                                  public void run()
                                                  {
                                                      playRequestDoneNotification();
                                                      doRequestIsOrderAssigned( order );
                                                  }
                                              },
                                              new ErrorHandler() {
                                                  public void run()
                                                  {
                                                      createRetryTimer( new TimerTask() {
                                                                            public void run()
                                                                            {
                                                                                doRequestGetOrder( order );
                                                                            }
                                                                        }, REQUEST_RETRY_INTERVAL );
                                                  }
                                              } ) );
            siLockedWait.setText( "Отправляю запрос на заказ: " + 
                                  current_order.composeDescription() );
            // The state is switched right after queueing, so the locked-wait screen appears at
            // once. switchToCurrentOrderWindow then shows it even if the driver opened the order
            // from a list.
            switchMode( SC_SENDING_REQUEST );
            switchToCurrentOrderWindow();
        }
    }

    /**
     Проверить, не назначен ли нам заказ.
     */
    private void doRequestIsOrderAssigned( final int order )
    {
        // Polls whether the requested order was assigned. Calling it puts the driver into
        // SC_WAITING_FOR_ASSIGN immediately, before any reply.
        String url = starturl + "is_order_assigned?" + "login=" + username +
            "&password=" + encodeParam( password ) + 
            "&order=" + Integer.toString( order );

        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  OkLaterDeniedParser p = (OkLaterDeniedParser)parser;
                                                  switch( p.state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      // An assigned delayed order must be accepted into
                                                      // the delayed list. A regular one goes straight to
                                                      // confirming moving out.
                                                      if( current_order.delayed ) {
                                                          setAcceptingStatus();
                                                          switchMode( SC_ACCEPTING );
                                                      } else {
                                                          setMovingOutStatus();
                                                          switchMode( SC_MOVING_OUT );
                                                      }
                                                      playMusicNotify( player_on_assign );
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      // LATER means no decision yet, so the probe runs
                                                      // again REQUEST_RETRY_INTERVAL later.
                                                      createIsOrderAssignedTimer( order );
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      // сбрасываем в свободен
                                                      switchMode( SC_NO_ORDER );
                                                      playMusicNotify( player_on_reject );
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestIsOrderAssigned( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
        // Ждем решения оператора по заказу: 
        switchMode( SC_WAITING_FOR_ASSIGN );
        // Set after switchMode, so the wait form's text updates in place on a screen that may
        // already be showing.
        setWaitingForAssignStatus();
    }

    //------Подтверждаем выезд на заказ
    private void doRequestMovingOut( final int order )
    {
        // Puts up fLockedWait through the override without changing the state. The text reuses
        // siOrderDetails, which holds the last order viewed in fShowOrder. A LATER reply changes
        // nothing, so the locked screen stays up.
        siLockedWait.setText( "Подтверждаю выезд: " + siOrderDetails.getText() );
        updateCurrentOrderWindow( fLockedWait );
        String url = starturl + "moving_out_on_order?" + "login=" + username +
            "&password=" + encodeParam( password ) + 
            "&order=" + Integer.toString( order );
        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  playRequestDoneNotification();
                                                  switch( ((OkLaterDeniedParser)parser).state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      // Едем на заказ
                                                      switchMode( SC_ON_THE_WAY );
                                                      setOnTheWayStatus();
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      playMusicNotify( player_on_reject );
                                                      switchMode( SC_NO_ORDER );
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestMovingOut( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
        // Removes the order from the open-order lists locally before the server answers.
        deleteVariant( current_order );
    }

    /** Подтверждает получение
     отложенного заказа */
    private void doRequestAccept( final int order )
    {
        // The order is dropped from the open lists before the call. Every reply ends in
        // SC_NO_ORDER, because an accepted delayed order moves to the delayed list and is not kept
        // as the active order.
        deleteVariant( current_order );
        siLockedWait.setText( "Подтверждаю получение заказа: " +
                              siOrderDetails.getText() );
        updateCurrentOrderWindow( fLockedWait );
        String url = starturl + "accept_order?" + "login=" + username +
            "&password=" + encodeParam( password ) + 
            "&order=" + Integer.toString( order );

        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  playRequestDoneNotification();
                                                  switch( ((OkLaterDeniedParser)parser).state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      // записываем данные по заказу в отложенные
                                                      current_TaxistState.addOrder( current_order );
                                                      updateDelayedOrders();
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      playMusicNotify( player_on_reject );
                                                      break;
                                                  }
                                                  switchMode( SC_NO_ORDER );
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestAccept( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
    }
    
    /**
     Уведомляем системы о том что приехали
     на заказ, и просим ждать клиента
     */
    private void doRequestHasArrived( final int order )
    {
        // Reports arrival at the pickup. OK moves to waiting for the client, DENIED drops to free,
        // and LATER leaves the locked-wait screen up.
        String url = starturl + "has_arrived?" + "login=" + username +
            "&password=" + encodeParam( password ) + 
            "&order=" + Integer.toString( order );
        siLockedWait.setText( "Подтверждаю подачу: " + siOrderDetails.getText() );
        updateCurrentOrderWindow( fLockedWait );
        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  switch( ((OkLaterDeniedParser)parser).state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      // Ждем клиента
                                                      siWaitingForClient.setText( 
                                                                                 current_order.composeDescription() );
                                                      switchMode( SC_WAITING_FOR_CLIENT );
                                                      playRequestDoneNotification();
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      // нет не ждем просто на этой же форме
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      switchMode( SC_NO_ORDER );
                                                      playMusicNotify( player_on_reject );
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestHasArrived( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
    }

    private void doRequestClientCome( final int order )
    {

        // Reports that the client got in. The outcomes follow the same pattern as
        // doRequestHasArrived, ending in SC_WITH_CLIENT on OK.
        siLockedWait.setText( "Подтверждаю приход клиента: " +
                              siOrderDetails.getText() );
        updateCurrentOrderWindow( fLockedWait );
        String url = starturl + "client_come?" + "login=" + username +
            "&password=" + encodeParam( password ) + 
            "&order=" + Integer.toString( order );
        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  switch( ((OkLaterDeniedParser)parser).state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      // Помечаем, что мы везем чувака
                                                      siWithClient.setText(
                                                                           current_order.composeDescription() );
                                                      switchMode( SC_WITH_CLIENT );
                                                      playRequestDoneNotification();
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      // не ждем нет здесь останемся
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      switchMode( SC_NO_ORDER );
                                                      playMusicNotify( player_on_reject );
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestClientCome( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
    }

    private void doRequestOrderFinished( final int order )
    {
        // Input checks come before any screen change. An empty fare or one below 70 returns
        // silently and leaves fWithClient showing. For example, "65" is ignored, and "150" is sent
        // as money=150.
        String s = tfMoneyTaken.getString();

        if( s.length() == 0 )
            return;
        int money_taken = Integer.parseInt( s );
        if( money_taken < 70 )
            return;
        siLockedWait.setText( "Подтверждаю успешное завершение: " +
                              siOrderDetails.getText() );
        updateCurrentOrderWindow( fLockedWait );
        String url = starturl + "order_finished?" + "login=" + username +
            "&password=" + encodeParam( password ) +
            "&order=" + Integer.toString( order ) +
            "&money=" + Integer.toString( money_taken );
        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  // The driver becomes free on any reply, OK, LATER or
                                                  // DENIED. Only the sound differs.
                                                  switchMode( SC_NO_ORDER );
                                                  switch( ((OkLaterDeniedParser)parser).state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      playRequestDoneNotification();
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      playMusicNotify( player_on_reject );
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestOrderFinished( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
    }

    /**
     Проверяет, подтверждена ли отмена заказа
     */
    private void doRequestIsOrderCancelled( final int order )
    {
        // Polls whether a requested cancellation went through. It is shared by active and delayed
        // cancels.
        String url = starturl + "is_order_cancelled?" + "login=" + username +
            "&password=" + encodeParam( password ) +
            "&order=" + Integer.toString( order );

        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  OkLaterDeniedParser p = (OkLaterDeniedParser)parser;
                                                  switch( p.state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      // сбрасываем в свободен, если отменен текущий заказ
                                                      if( order == current_order.index )
                                                          switchMode( SC_NO_ORDER );
                                                      playMusicNotify( player_on_assign );
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      // ждем подтверждения отмены
                                                      // повторяем через таймаут вызов этой же функции
                                                      createIsOrderCancelledTimer( order );
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      // A refused cancellation clears the flag first, so
                                                      // switchMode shows the normal form for the unchanged
                                                      // state again.
                                                      cancel_request_in_process = false;
                                                      // отказываемся от отмены
                                                      // восстанавливаем худ
                                                      switchMode( current_order_state );
                                                      playMusicNotify( player_on_reject );
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestIsOrderCancelled( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
    }
    
    /** Посылает запрос
     на отмену заказа */
    private void doRequestCancelOrder( final int order )
    {
        // Shows fLockedWait while the cancel request is sent. current_order_state is not changed
        // here.
        siLockedWait.setText( "Передаю отказ: " +
                              current_order.composeDescription() );
        updateCurrentOrderWindow( fLockedWait );
        String url = starturl + "cancel_order?" + "login=" + username +
            "&password=" + encodeParam( password ) +
            "&order=" + Integer.toString( order );
        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  switch( ((OkLaterDeniedParser)parser).state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      // The flag is set before probing begins. Every later
                                                      // redraw then keeps fLockedWait up until
                                                      // is_order_cancelled answers OK or DENIED.
                                                      cancel_request_in_process = true;
                                                      siLockedWait.setText( "Жду подтверждения отмены заказа: " +
                                                                            current_order.composeDescription() );
                                                      doRequestIsOrderCancelled( order );
                                                      playRequestDoneNotification();
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      // восстанавливаем худ
                                                      switchMode( current_order_state );
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      switchMode( current_order_state );
                                                      playMusicNotify( player_on_reject );
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestCancelOrder( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
    }
    
    /** Посылает запрос
     на отмену отложенного заказа */
    private void doRequestCancelDelayedOrder( final int order )
    {
        // Uses the same cancel_order endpoint as doRequestCancelOrder but does not lock the screen
        // or set cancel_request_in_process. OK starts the same cancellation probe with the delayed
        // order's index.
        String url = starturl + "cancel_order?" + "login=" + username +
            "&password=" + encodeParam( password ) +
            "&order=" + Integer.toString( order );
        enqueueRequest( new UrlRequestor( this, url, new OkLaterDeniedParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  switch( ((OkLaterDeniedParser)parser).state ) {
                                                  case OkLaterDeniedParser.TAG_OK:
                                                      siLockedWait.setText( "Жду подтверждения отмены заказа: " +
                                                                            current_order.composeDescription() );
                                                      doRequestIsOrderCancelled( order );
                                                      playRequestDoneNotification();
                                                      break;
                                                  case OkLaterDeniedParser.TAG_LATER:
                                                      break;
                                                  case OkLaterDeniedParser.TAG_DENIED:
                                                      break;
                                                  }
                                              }
                                          },
                                          new ErrorHandler() {
                                              public void run()
                                              {
                                                  createRetryTimer( new TimerTask() {
                                                                        public void run()
                                                                        {
                                                                            doRequestCancelDelayedOrder( order );
                                                                        }
                                                                    }, REQUEST_RETRY_INTERVAL );
                                              }
                                          } ) );
    }
    
    /**
     * Body of fBalance. Its label is switched to a requesting message by cmdRefreshBalance and
     * back to a balance label on success.
     */
    private final StringItem siCurrentBalance = new StringItem( "", "" );

    /**
     * Asks for the balance and shows it in rubles. No error handler is passed, so nothing here
     * schedules a retry.
     */
    private void doRequestBalance()
    {
        String url = starturl + "get_balance?" + "login=" + username +
            "&password=" + encodeParam( password );
        enqueueRequest( new UrlRequestor( this, url, new BalanceParser(),
                                          new OkHandler() {
                                              public void run()
                                              {
                                                  siCurrentBalance.setText( Integer.toString( ((BalanceParser)parser).balance ) + " р." );
                                                  siCurrentBalance.setLabel( "Ваш баланс: " );
                                                  playRequestDoneNotification();
                                              }
                                          }, null ) );
    }

    /**
     * Sends the invite request without a parser or handlers. The caller shows a sent alert at
     * once, without waiting for the server.
     */
    private void doRequestInviteClient( final int order )
    {
        String url = starturl + "invite_client?" + "login=" + username +
            "&password=" + encodeParam( password ) +
            "&order=" + Integer.toString( order );
        enqueueRequest( new UrlRequestor( this, url, null, null, null ) );
    }

    /**
     * Sends the call request the same way, without a parser or handlers.
     */
    private void doRequestCallClient( final int order )
    {
        String url = starturl + "call_client?" + "login=" + username +
            "&password=" + encodeParam( password ) +
            "&order=" + Integer.toString( order );
        enqueueRequest( new UrlRequestor( this, url, null, null, null ) );
    }

    /**
     * Titles the region list after the chosen big region, which is 1-based, or with a generic
     * title when no region is set.
     */
    void setOrdersTitle( int region )
    {
        if( region == 0 )
            lOrdersInMyRegion.setTitle( "Все заказы" );
        else
            lOrdersInMyRegion.setTitle( "Заказы: " +
                                        lBigRegions.getString( region - 1 ) );
    }
}
