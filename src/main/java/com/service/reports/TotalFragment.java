/*
 * Shows one publisher's report for a chosen period index and date in four cards (total, goal,
 * average, graph). onCreateView finds the cards, gives them report settings and click listeners
 * that forward to the host activity, then starts a loader from a state bundle. The loader opens
 * ReportDatabase, builds one ReportEntry for that date and index and caches it, and onLoadFinished
 * passes the entry to all four cards. setSelection reloads only when the index or the day changes,
 * and setPublisherSelectionPending can ask for a single send once the next load finishes. params,
 * selection and index go through save and restore so a recreated fragment rebuilds the same
 * report.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.service.common.AppUtils;
import com.service.common.ContentLoaderBase;
import com.service.common.DateUtils;
import com.service.common.ScrollAwareFragment;
import com.service.common.files.FileExporter.ExportAction;
import com.service.mpandroidchart.GraphCard.OnDataClickListener;

/**
 * Hosts the total, goal, average and graph cards for one publisher, index and date, and fills them
 * from ReportDatabase.ReportEntry delivered by a loader.
 */
public class TotalFragment extends ScrollAwareFragment implements
		LoaderManager.LoaderCallbacks<ReportDatabase.ReportEntry> {
	/**
	 * Loader that builds the report in the background; the date and option index come from the
	 * bundle, and the publisher state comes from the fragment.
	 */
	public final static class TotalFragmentLoader extends ContentLoaderBase {
		private ReportHelper.PublisherState params;
		private int index;
		private DateUtils.CalendarDate selection;
		/**
		 * Filled by the first successful build and returned again by later calls on the same
		 * loader instance. If buildReport throws, it stays null and the next call tries again.
		 */
		private ReportDatabase.ReportEntry cachedResult;

		public TotalFragmentLoader(Context context,
				ReportHelper.PublisherState params, Bundle bundle) {
			super(context);
			this.params = params;
			this.cachedResult = null;
			// Reads the same bundle entries that saveExtraState writes, the CalendarDate fields
			// and optionKey, so a saved state bundle can also drive a load.
			this.selection = new DateUtils.CalendarDate(bundle);
			this.index = bundle.getInt(ReportHelper.optionKey);
		}

		@Override
		public Object loadInBackground() {
			return loadResult();
		}

		public ReportDatabase.ReportEntry loadResult() {
			if (cachedResult == null) {
				ReportDatabase database = new ReportDatabase(getContext(), true, params);

				try {
					database.open();
					cachedResult = database.buildReport(selection, index);
				} finally {
					database.close();
				}
			}
			return cachedResult;
		}
	}

	public interface TotalFragmentCallbacks {
		void onNotesClicked(DateUtils.CalendarDate date, int index);

		void onDataClicked(DateUtils.CalendarDate date, int index);

		void onTotalChanged();

		void onCardClicked();
	}

	private static TotalFragmentCallbacks EMPTY_LISTENER = new TotalFragmentCallbacks() {
		@Override
		public void onNotesClicked(DateUtils.CalendarDate date, int index) {}

		@Override
		public void onDataClicked(DateUtils.CalendarDate date, int index) {}

		@Override
		public void onTotalChanged() {}

		@Override
		public void onCardClicked()	{}
	};

	private ReportHelper.PublisherState params;
	private int index;
	private DateUtils.CalendarDate selection;

	private CardReportPublisher totalCard;
	private CardGoal goalCard;
	private CardAverage averageCard;
	private CardReportGraph graphCard;

	private TotalFragmentCallbacks listener = EMPTY_LISTENER;
	
	/**
	 * Set by setPublisherSelectionPending and cleared by the next onLoadFinished for loader 0,
	 * which first sends from the total card.
	 */
	private boolean refreshPending = false;

	public TotalFragment() {
	}

	/**
	 * Loads the report settings again on each call and gives them to the total and average cards.
	 * It touches the cards, so it only works after onCreateView has created them.
	 */
	private void bindData() {
		ReportCardBase.ReportSettings settings = ReportCardBase.loadSettings(context);
		totalCard.settings = settings;
		averageCard.unitSettings = settings;
	}

	/**
	 * Stores a copy of the date, so later changes the caller makes to its own object do not shift
	 * the selection.
	 */
	private void storeSelection(int index, DateUtils.CalendarDate date) {
		this.index = index;
		this.selection = date.copy();
	}

	/**
	 * Settings are rebound before the restart, so the new result is shown with the current
	 * settings.
	 */
	public void reloadData() {
		bindData();
		restartLoader(createStateBundle());
	}

	public void scrollToTop() {
		((ScrollView) getView()).smoothScrollTo(0, 0);
	}

	@Override
	public Loader<ReportDatabase.ReportEntry> onCreateLoader(int id,
			Bundle args) {
		return new TotalFragmentLoader(context, params, args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_total, container,
				false);

		totalCard = (CardReportPublisher) rootView
				.findViewById(R.id.ReportTotal);
		goalCard = (CardGoal) rootView.findViewById(R.id.ReportGoal);
		averageCard = (CardAverage) rootView.findViewById(R.id.ReportAvg);
		graphCard = (CardReportGraph) rootView.findViewById(R.id.ReportGraph);

		// Settings are bound before the loader starts, so the cards have them when the first
		// result arrives.
		bindData();
		totalCard.setOnChangedListener(new AppUtils.ViewBinder() {
			@Override
			public void bindView(View view) {
				listener.onTotalChanged();
			}
		});
		totalCard.setOnClickNotesListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The date and period type come from the total card's current summary, not from
				// this fragment's selection.
				listener.onNotesClicked(totalCard.summary.reportDate, totalCard.summary.periodType);
			}
		});
		totalCard.setOnClickCardListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCardClicked();
			}
		});
		graphCard.setOnClickDataListener(new OnDataClickListener() {
			@Override
			public void onDataClick(View view, DateUtils.CalendarDate date, int index) {
				listener.onDataClicked(date, index);
			}
		});

		startLoader(createStateBundle());

		return rootView;
	}

	public void setSelection(int index, DateUtils.CalendarDate currentDate) {
		// Example: the same index on the same day does nothing; a new day or a new index restarts
		// the loader. selection must already be set, by storeSelection or restoreExtraState, or
		// isSameDay is called on null.
		if (this.index != index || !this.selection.isSameDay(currentDate)) {
			storeSelection(index, currentDate);
			restartLoader(createStateBundle());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked at attach time, so a host without the callbacks fails at once and not on the
		// first click.
		if (!(activity instanceof TotalFragmentCallbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		listener = (TotalFragmentCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate, which runs before onCreateView starts the loader.
		this.loaderCallbacks = this;
	}

	@Override
	public void onLoaderReset(Loader<ReportDatabase.ReportEntry> loader) {	
	}

	@Override
	public void onLoadFinished(Loader<ReportDatabase.ReportEntry> loader, ReportDatabase.ReportEntry data) {
		if (loader.getId() != 0) {
			// only the loader with id 0 updates the cards
			return;
		}

		// Puts the current params on the entry before binding, so the cards see the publisher as
		// it is now and not as it was when the load began.
		data.publisher = params;
		
		totalCard.updateReport(data);
		
		goalCard.bind(data);
		averageCard.bind(data, ReportHelper.formatPublisherTpUser(params, context));
		graphCard.bindGraph(data);
		
		if (refreshPending) {
			totalCard.onSendClick();
			refreshPending = false;
		}
	}

	public void setPublisher(ReportHelper.PublisherState params) {
		this.params = params; 

		// The cards exist only after onCreateView. Before that only the field changes, and
		// onCreateLoader later passes it to the loader.
		if (totalCard != null) {
			totalCard.setPublisherChanged(params);
		}
	}

	/**
	 * Only stores the values and does not reload; a later load uses them.
	 */
	public void setPublisherAndSelection(ReportHelper.PublisherState params,
			int index, DateUtils.CalendarDate date) {
		this.params = params;		

		storeSelection(index, date);
	}
	
	public void setPublisherSelectionPending(ReportHelper.PublisherState params,
			int index, DateUtils.CalendarDate date, boolean immediately) {
		setPublisherAndSelection(params, index, date);
		refreshPending = immediately;
	}

	public void shareTotal(ReportHelper.PublisherState publisher,
			ExportAction action, String sendWhatString) {
		totalCard.onShare();
	}

	public void exportS4() {
		totalCard.exportS4();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = EMPTY_LISTENER;
	}

	public void sendOption(int index) {
		totalCard.onSendOption(index);
	}

	@Override
	public void saveExtraState(Bundle outState) {
		// The keys match those read by restoreExtraState and by the loader constructor.
		params.putIntoBundle(outState);
		selection.writeToBundle(outState);
		outState.putInt(ReportHelper.optionKey, index);
	}

	@Override
	public void restoreExtraState(Bundle bundle) {
		params = new ReportHelper.PublisherState(bundle);
		selection = new DateUtils.CalendarDate(bundle);
		index = bundle.getInt(ReportHelper.optionKey);
	}
}
