package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.UnitPricingTable;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.database.dataclasses.RentableItemType;
import com.evremex.leasingkiosk.database.dataclasses.UnitPricing;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.UnitPricingWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshScrollView;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class TabRentalOptionsFragment extends Fragment implements DatePickerFragment.DatePickerCaller, BackKeyListener {
	private WorkflowRootFragment mRootFragment;
	private PopupController mPopupController;
	private ProgressDialog mProgressDialog;
	private ArrayAdapter<String> mLeaseTermAdapter;
	private PullToRefreshScrollView mRefreshView;
	private TextView mSelectedItemTypeQtyView = null;
	private boolean shouldRefreshPricingValues = true;
	private String mPricingUnitCode = "";
	private final ArrayList<UnitPricing> mUnitPricingList = new ArrayList<UnitPricing>();
	
	public void setRootFragment(WorkflowRootFragment fragment) {
		mRootFragment = fragment;
	}
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	/**
	 * Retorna a janela de progresso.
	 */
	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}
	
	/**
	 * Atualiza as quantidades de ítens dos tipos selecionados;
	 */
	public void updateRentableItems(String code, HashSet<String> items) {
		// Atualiza a lista de ítens selecionados.
		mRootFragment.updateRentableItems(code, items);
		
		// Atualiza o texto na tela.
		int selected = mRootFragment.getGuestCard().getRentableItemQuantity(code);
		
		// This is null until a reserve popup has been opened from a row. Only the model is updated
		// before then.
		if (mSelectedItemTypeQtyView != null) {
			mSelectedItemTypeQtyView.setText(Integer.toString(selected));
		}
		// Rebuild the rows so the amount follows the new quantity.
		updateRentableItemTypeList();
	}
	
	/**
	 * Método auxiliar chamado quando a lista de tipos de ítens é alterada.
	 */
	public void onRentableItemTypeUpdateCompleted() {
		// This rebuilds every row so new or removed item types show at once.
		updateRentableItemTypeList();
	}
	
	/**
	 * Retorna o fragmento principal.
	 */
	public WorkflowRootFragment getRootFragment() {
		return mRootFragment;
	}
	
	/**
	 * Método chamado quando o fragmento é criado.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps shouldRefreshPricingValues, mUnitPricingList and
		// mLeaseTermAdapter across activity re-creation, so the pricing download in
		// onActivityCreated runs again only for another unit.
		setRetainInstance(true);
		setHasOptionsMenu(false);
	}
	
	/**
	 * Cria a visão da janela.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_workflow_tab_rental_options, null);
		
		mRefreshView = (PullToRefreshScrollView)view;
		// Both pull directions are allowed at first. onTabStateChanged, run from onResume, narrows
		// this to start-only or disables it.
		mRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull refreshes both the item type list and the pricing matrix. Each request
				// runs as its own task.
				mRootFragment.new RentableItemTypeListTask(true).execute();
				new UnitPricingTask().execute();
			}
		});
		
		view.findViewById(R.id.lbl_fragment_workflow_tab_rental_options_move_in_date).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on today's date when no move-in date is set.
				Calendar moveInDate = Calendar.getInstance();
				
				if (mRootFragment.getGuestCard() != null && mRootFragment.getGuestCard().getExpectedMoveInDate() != null) {
					moveInDate = mRootFragment.getGuestCard().getExpectedMoveInDate();
				}
				
				DatePickerFragment dialog = new DatePickerFragment();
				
				dialog.setTitle(getString(R.string.dialog_title_move_in_date));
				dialog.setCalendar(moveInDate);
				dialog.setCancelable(true);
				// Being clearable lets the dialog call clearDate, which also resets the quoted
				// rent.
				dialog.setClearable(true);
				dialog.setCallerContext(DatePickerFragment.DatePickerCallerContext.MOVE_IN_DATE);
				dialog.setCallerFragment(TabRentalOptionsFragment.this);
				dialog.show(getFragmentManager(), "dialog");
			}
		});
		
		/**
		 * Botão que inicia o popup de informações tarifárias.
		 */
		view.findViewById(R.id.btn_fragment_workflow_tab_rental_options_pricing_options).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(getActivity());
					mProgressDialog.setCancelable(false);
				}
				
				mProgressDialog.setMessage(getString(R.string.dialog_loading_pricing_matrix));
				mProgressDialog.show();
				
				// The popup is built 500 ms later on the main thread, after the progress dialog is
				// already showing. The dialog is not dismissed here and stays reachable through
				// getProgressDialog.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mPopupController.showPopup();
						
						PopupUnitPricingFragment fragment = new PopupUnitPricingFragment();
						
						fragment.setUnitCode(mRootFragment.getUnit().getCode());
						fragment.setUnitPricings(mUnitPricingList);
						fragment.setPopupController(mPopupController);
						fragment.setParentFragment(TabRentalOptionsFragment.this);
						// A minimum term of 0 is passed when no property is loaded.
						fragment.setMinLeasingTerm(mRootFragment.getProperty() != null ? mRootFragment.getProperty().getLeasingTermMin() : 0);
						
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						
						ft.replace(R.id.popup_fragment_workflow_root, fragment, "unit_pricing");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack("unit_pricing");
						ft.commit();
					}
				}, 500);
			}
		});
		
		return view;
	}
	
	/**
	 * Método executado quando a atividade é criada.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Atualiza a visão.
		refreshView();
		configureLeaseTerm();
		updateRentableItemTypeList();
		
		// Se ainda não peguei informações tarifárias, faça ao acessar esta janela.
		if (shouldRefreshPricingValues || !mRootFragment.getUnit().getCode().equals(mPricingUnitCode)) {
			// The flag is cleared before the task starts, so a later onActivityCreated on the same
			// retained instance downloads again only for another unit. Otherwise only the
			// pull-to-refresh listener fetches pricing after that.
			shouldRefreshPricingValues = false;
			mPricingUnitCode = mRootFragment.getUnit().getCode();
			
			new UnitPricingTask().execute();
		}
	}
	
	/**
	 * Método chamado quando a janela é exibida.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Notifica a janela que o estado da aba mudou.
		onTabStateChanged();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The retained fragment outlives its activity; the dialog goes with the activity, and the
		// next task builds one for the new activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Método que define se a aba deve manipular o botão voltar do aparelho ou não.
	 * 
	 * return true para indicar que o botão foi manipulado; false para que o botão não seja manipulado por essa janela.
	 */
	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back key to the default handling.
		return false;
	}
	
	/**
	 * Método chamado quando o estado da aba mudar.
	 */
	void onTabStateChanged() {
		// Pega o estado atual da aba.
		TabButton.TabButtonState state = mRootFragment.getTabState(WorkflowRootFragment.WorkflowTabButton.RENTAL_OPTIONS);
		
		// Define o estado de tela com base no estado da aba.
		switch (state) {
			// Disabled and read-only tabs behave the same: pulling is off and the overlays cover
			// the editable sections.
			case DISABLED:
				// Fall through
			case READONLY:
				// Desabilita a atualização arrastando.
				if (mRefreshView != null && getView() != null) {
					mRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
					getView().findViewById(R.id.overlay_fragment_workflow_tab_rental_options_basic_info).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.overlay_fragment_workflow_tab_rental_options_rentable_item_type).setVisibility(View.VISIBLE);
				}
				
				break;
			default:
				// Habilita a atualização arrastando.
				if (mRefreshView != null && getView() != null) {
					mRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					getView().findViewById(R.id.overlay_fragment_workflow_tab_rental_options_basic_info).setVisibility(View.GONE);
					getView().findViewById(R.id.overlay_fragment_workflow_tab_rental_options_rentable_item_type).setVisibility(View.GONE);
				}
				
				break;
		}
	}
	
	/**
	 * Atualiza os dados da janela na tela.
	 */
	private void refreshView() {
		GuestCard guestCard = mRootFragment.getGuestCard();
		TextView moveInDate = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_rental_options_move_in_date);
		TextView rent = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_rental_options_rent);
		Spinner leaseTermSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_rental_options_lease_term);
		
		if (guestCard != null) {
			moveInDate.setText(Formatter.fromCalendarToString(guestCard.getExpectedMoveInDate()));
			rent.setText(Formatter.getCurrencyFormatter("").format(guestCard.getQuotedRent()));
			// Spinner entries start at the property's minimum term, so the position is the term
			// minus that minimum. For example, a minimum of 6 and a term of 12 gives position 6.
			// This needs a property whenever a guest card exists.
			leaseTermSpinner.setSelection(guestCard.getLeaseTerm() - mRootFragment.getProperty().getLeasingTermMin());
		}
	}
	
	/**
	 * Configura a lista de prazos de locação.
	 */
	private void configureLeaseTerm() {
		// Se o adaptador não tiver sido criado e já tiver uma propriedade, crie as informações de tempo de locação.
		if (mLeaseTermAdapter == null && mRootFragment.getProperty() != null) {
			ArrayList<String> leaseTermList = new ArrayList<String>();
			int leaseTermMax;
			
			// Define o número máximo de meses de locação que o usuário poderá ver. Pode ser o tempo de locação selecionado
			// pelo usuário.
			if (mRootFragment.getGuestCard().getLeaseTerm() != 0) {
				leaseTermMax = mRootFragment.getGuestCard().getLeaseTerm();
			}
			else {
				// With no term chosen, the list runs from the minimum to twelve months past the
				// normal term. For example, a normal term of 12 and a minimum of 6 gives 6..24,
				// which is 19 entries. With a term chosen, the list ends at that term.
				leaseTermMax = mRootFragment.getProperty().getLeasingTermNormal() + 12;
			}
			
			// Preenche a lista.
			for (int i = mRootFragment.getProperty().getLeasingTermMin(); i <= leaseTermMax; i++) {
				leaseTermList.add(String.format("%d %s", i, getString(i == 1 ? R.string.month : R.string.months)));
			}
			
			// Cria o adaptador.
			mLeaseTermAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, leaseTermList);
			mLeaseTermAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		// Captura o controle.
		Spinner leaseTermSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_rental_options_lease_term);
		
		// Captura o valor padrão selecionado.
		int selection = (mRootFragment.getGuestCard().getLeaseTerm() == 0) ?
				mRootFragment.getProperty().getLeasingTermNormal() - mRootFragment.getProperty().getLeasingTermMin() :
					mRootFragment.getGuestCard().getLeaseTerm() - mRootFragment.getProperty().getLeasingTermMin();
		
		leaseTermSpinner.setAdapter(mLeaseTermAdapter);
		leaseTermSpinner.setSelection(selection);
		leaseTermSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				GuestCard guestCard = mRootFragment.getGuestCard();
				
				if (guestCard != null) {
					// Calcula o número de meses selecionado.
					int leaseTerm = (mRootFragment.getProperty() != null) ? mRootFragment.getProperty().getLeasingTermMin() + position : 0;
					
					// Atualiza o tempo de locação para cálculo do aluguel.
					mRootFragment.setLeaseTerm(leaseTerm);
					
					// Desde que já tenha o tempo de locação e a data de entrada do
					// hóspede, procure a tarifa.
					if (guestCard.getExpectedMoveInDate() != null) {
						UnitPricingTable unitPricingTable = new UnitPricingTable(getActivity());
						
						unitPricingTable.open();
						UnitPricing unitPricing = unitPricingTable.getUnitPricing(guestCard.getSelectedUnitCode(), leaseTerm, guestCard.getExpectedMoveInDate());
						unitPricingTable.close();
						
						if (unitPricing != null) {
							mRootFragment.setQuotedRent(unitPricing.getRent());
						}
					}
					
					refreshView();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Não faça nada.
			}
		});
	}
	
	/**
	 * Atualiza a lista de ítens selecionados.
	 */
	private void updateRentableItemTypeList() {
		if (getView() != null) {
			LinearLayout root = (LinearLayout)getView().findViewById(R.id.root_fragment_workflow_tab_rental_options_rentable_item_type);
			
			// Rows are rebuilt from scratch on each call. Without this, every update would append
			// duplicate rows.
			root.removeAllViews();
			
			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for (final RentableItemType item : mRootFragment.getRentableItemTypes()) {
				final View listItemView = vi.inflate(R.layout.list_item_rentable_item_type, null);
				final int quantity = mRootFragment.getGuestCard().getRentableItemQuantity(item.getCode());
				final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter("");
				
				((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_description)).setText(item.getDescription());
				((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_monthly_fee)).setText(currencyFormatter.format(item.getRent()));
				((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_amount)).setText(currencyFormatter.format(quantity * item.getRent()));
				((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_quantity)).setText(Integer.toString(quantity));
				
				// Decrementa o número de ítens daquele tipo.
				listItemView.findViewById(R.id.btn_list_item_rentable_item_type_decrease_quantity).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int quantity = mRootFragment.getGuestCard().getRentableItemQuantity(item.getCode());
						
						// A quantidade não pode ficar menor que zero nem que o número de ítens reservados.
						if (quantity > 0 && (mRootFragment.getGuestCard().getRentableItems(item.getCode()) == null || quantity > mRootFragment.getGuestCard().getRentableItems(item.getCode()).size())) {
							// Atualiza o modelo.
							mRootFragment.updateRentableItemTypeQty(item.getCode(), quantity - 1);
							
							// Atualiza a tela.
							((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_quantity)).setText(Integer.toString(quantity - 1));
							((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_amount)).setText(currencyFormatter.format((quantity - 1) * item.getRent()));
						}
					}
				});
				
				// Incrementa o número de ítens daquele tipo.
				listItemView.findViewById(R.id.btn_list_item_rentable_item_type_increase_quantity).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int quantity = mRootFragment.getGuestCard().getRentableItemQuantity(item.getCode());
						
						// Atualiza o modelo.
						mRootFragment.updateRentableItemTypeQty(item.getCode(), quantity + 1);
						
						// Atualiza a tela.
						((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_quantity)).setText(Integer.toString(quantity + 1));
						((TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_amount)).setText(currencyFormatter.format((quantity + 1) * item.getRent()));
					}
				});
				
				// Mostra o botão de reserva para os tipos de ítens de reserva.
				listItemView.findViewById(R.id.btn_list_item_rentable_item_type_reserve).setVisibility((!item.isServiceCharge() && item.getRentableItems().size() > 0) ? View.VISIBLE : View.INVISIBLE);
				
				// Abre o popup para reservar o ítem.
				listItemView.findViewById(R.id.btn_list_item_rentable_item_type_reserve).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This remembers the row's quantity label so updateRentableItems can
						// refresh it when the reserve popup reports back.
						mSelectedItemTypeQtyView = (TextView)listItemView.findViewById(R.id.lbl_list_item_rentable_item_type_quantity);
						mPopupController.showPopup();
						
						PopupReserveRentalOptionsFragment fragment = new PopupReserveRentalOptionsFragment();
						
						fragment.setPopupController(mPopupController);
						fragment.setParentFragment(TabRentalOptionsFragment.this);
						fragment.setRentableItemType(item);
						
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						
						ft.replace(R.id.popup_fragment_workflow_root, fragment, "reserve");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack("reserve");
						ft.commit();
					}
				});
				
				root.addView(listItemView);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listItemView.getLayoutParams();
				
				// Layout params exist only after addView, because the row was inflated without a
				// parent. The height is 50 dp converted to pixels.
				params.height = Formatter.fromDipToPixel(getActivity(), 50);
				listItemView.setLayoutParams(params);
			}
		}
	}
	
	/**
	 * Mostra a janela com o erro verificado.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage, String errorLogId) {
		try {
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = getString(R.string.dialog_web_service_failed);
			}
			
			// The log id is always appended in parentheses. Java string concatenation turns a null
			// id into "(null)".
			errorMessage += " (" + errorLogId + ")";
			
			SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode), errorMessage);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Atualiza a data escolhida.
	 */
	@Override
	public void updateDate(DatePickerFragment.DatePickerCallerContext context, Calendar newDate) {
		if (context == DatePickerFragment.DatePickerCallerContext.MOVE_IN_DATE) {
			mRootFragment.setMoveInDate(newDate);
			
			GuestCard guestCard = mRootFragment.getGuestCard();
			
			// The rent is only looked up once a term is set. If no pricing row matches the unit,
			// term and date, the unit's market rent is used instead.
			if (guestCard != null && guestCard.getLeaseTerm() > 0) {
				UnitPricingTable unitPricingTable = new UnitPricingTable(getActivity());
				
				unitPricingTable.open();
				UnitPricing unitPricing = unitPricingTable.getUnitPricing(guestCard.getSelectedUnitCode(), guestCard.getLeaseTerm(), guestCard.getExpectedMoveInDate());
				unitPricingTable.close();
				
				if (unitPricing != null) {
					mRootFragment.setQuotedRent(unitPricing.getRent());
				}
				else if (getRootFragment().getUnit() != null) {
					mRootFragment.setQuotedRent(getRootFragment().getUnit().getMarketRent());
				}
			}
			
			refreshView();
		}
	}
	
	/**
	 * Limpa a data escolhida.
	 */
	@Override
	public void clearDate(DatePickerFragment.DatePickerCallerContext context) {
		if (context == DatePickerFragment.DatePickerCallerContext.MOVE_IN_DATE) {
			mRootFragment.setMoveInDate(null);
			// Clearing the date also zeroes the quoted rent, since the rent depends on the date.
			mRootFragment.setQuotedRent(0.0);
			refreshView();
		}
	}
	
	/**
	 * Método auxiliar que atualiza os dados básicos do aluguel do imóvel.
	 */
	public void updateBasicLeaseInformation(Calendar moveInDate, int leaseTerm, double rent) {
		// Every field is written before the single refresh, so the screen never shows a
		// half-updated set.
		mRootFragment.setMoveInDate(moveInDate);
		mRootFragment.setLeaseTerm(leaseTerm);
		mRootFragment.setQuotedRent(rent);
		// A term past the end of the lease term list rebuilds the list up to that term.
		if (mLeaseTermAdapter != null && leaseTerm - mRootFragment.getProperty().getLeasingTermMin() >= mLeaseTermAdapter.getCount()) {
			mLeaseTermAdapter = null;
			configureLeaseTerm();
		}
		refreshView();
	}
	
	/**
	 * Task assíncrona que obtém a lista de tarifas da unidade.
	 */
	private class UnitPricingTask extends AsyncTask<Void, Void, Void> {
		private final UnitPricingWs mWebService = new UnitPricingWs();
		private final boolean mDisableWarning;
		
		private UnitPricingTask() {
			this.mDisableWarning = false;
		}
		
		@Override
		protected void onPreExecute() {
			// Informa ao usuário que está atualizando os dados.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
			}
			
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.dialog_loading_pricing_matrix));
			mProgressDialog.show();
			
			// Dados da ação.
			mWebService.setPropertyCode(mRootFragment.getProperty().getCode());
			mWebService.setUnitCode(mRootFragment.getUnit().getCode());
			
			// Ativa e mostra o círculo indicando atualização.
			mRefreshView.setRefreshing(true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Interage com o web service.
				mWebService.unitPricing(getActivity());
				// On an error the stored pricing stays.
				if (mWebService.getErrorCode() != WebServiceUtil.WebServiceErrorCode.OK)
					return null;
				
				// Se conseguiu a lista, salve-a na base de dados local.
				UnitPricingTable unitPricingTable = new UnitPricingTable(getActivity());
				
				unitPricingTable.open();
				// Rows for this unit are deleted before the new ones are inserted. After a full
				// run, the table holds only the latest list for the unit.
				unitPricingTable.deleteUnitPricingsWithUnit(mRootFragment.getUnit().getCode());
				
				for (UnitPricing unitPricing : mWebService.getUnitPricingsList()) {
					unitPricingTable.addUnitPricing(unitPricing);
				}
				
				unitPricingTable.close();
			}
			catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
				// error dialog is shown there and the cached list is left as it was.
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			try {
				// The dialog and refresh indicator are closed before the result is applied, so
				// they close even when the result handling throws.
				mProgressDialog.dismiss();
				mRefreshView.onRefreshComplete();
				
				// The in-memory list is replaced only on an OK result. On any other code it keeps
				// its previous contents.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					mUnitPricingList.clear();
					mUnitPricingList.addAll(mWebService.getUnitPricingsList());
					// The card's date and term are priced again from the new list, as a date change does.
					GuestCard guestCard = mRootFragment.getGuestCard();
					if (guestCard != null && guestCard.getExpectedMoveInDate() != null) {
						updateDate(DatePickerFragment.DatePickerCallerContext.MOVE_IN_DATE, guestCard.getExpectedMoveInDate());
					}
				}
				else {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				}
			}
			catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				mRefreshView.onRefreshComplete();
				
				showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
