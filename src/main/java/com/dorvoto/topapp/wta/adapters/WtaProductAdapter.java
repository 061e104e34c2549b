/*
 * Lists top-up products, showing each face value in the product's currency and the retail price in
 * the user's preferred currency from mSharedPreference. Tapping a product fills the fragment's
 * checkout summary: selected product, price, top-up amount, processing fee, and a total of retail
 * price plus service fee. It also stores the product in mProduct, hides the product list and shows
 * the proceed-to-checkout control. Prices arrive as strings and are normalised to dot decimals
 * before they are shown or parsed.
 */
package com.dorvoto.topapp.wta.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.topapp.wta.R;
import com.dorvoto.topapp.wta.fragments_new.WtaTransferFragment;
import com.dorvoto.topapp.wta.models.Product;

import java.text.DecimalFormat;
import java.util.List;

public class WtaProductAdapter extends RecyclerView.Adapter<WtaProductAdapter.ViewHolder> {

    private WtaTransferFragment transferFragment;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public TextView price;

        public ViewHolder(View view) {

            super(view);

            this.name = view.findViewById(R.id.product_name);

            this.price = view.findViewById(R.id.product_price);

        }
    }

    private List<Product> mProductList;

    public WtaProductAdapter(List<Product> productList, WtaTransferFragment fragment) {

        this.mProductList = productList;

        this.transferFragment = fragment;

    }

    @Override
    public WtaProductAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.partial_product_row, parent, false);

        return new WtaProductAdapter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Product product = mProductList.get(position);

        // Read on every bind and again on every click, so a currency change shows up without
        // rebuilding the adapter.
        String sourceCurrency = this.transferFragment.mSharedPreference.getPreferredCurrency();

        holder.name.setText(String.format("%s %s", product.getCurrency(), product.getName()));

        // Turns a comma decimal into a dot, for example "12,50" becomes "12.50", so the click
        // handler's Float.parseFloat can read the same value.
        String totalPriceAmount = product.getRetailPrice().replace(",", ".");

        holder.price.setText(String.format("%s %s", sourceCurrency, totalPriceAmount));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String sourceCurrency = transferFragment.mSharedPreference.getPreferredCurrency();

                ((TextView) transferFragment.mView.findViewById(R.id.selected_product)).setText(String.format("%s %s", product.getCurrency(), product.getName()));

                // The "0.00" pattern always gives two decimals and rounds half-even. The separator
                // it prints follows the default locale.
                DecimalFormat totalAmountDecimalFormat = new DecimalFormat("0.00");

                String totalPriceAmount = product.getRetailPrice().replace(",", ".");

                ((TextView) transferFragment.mView.findViewById(R.id.selected_product_price)).setText(String.format("%s %s", sourceCurrency, totalPriceAmount));

                ((TextView) transferFragment.mView.findViewById(R.id.top_up_amount)).setText(String.format("%s %s", sourceCurrency, totalPriceAmount));

                TextView processingFee = transferFragment.mView.findViewById(R.id.processing_fee);

                // The fee is normalised the same way, because it is parsed for the total below.
                String processingFeeAmount = product.getServiceFee().replace(",", ".");

                processingFee.setText(String.format("%s %s", sourceCurrency, processingFeeAmount));

                TextView totalPayment = transferFragment.mView.findViewById(R.id.total_payment);

                // For example, a retail price of "10,00" and a fee of "0,75" become 10.0f + 0.75f
                // = 10.75, shown as "10.75" after the currency.
                totalPayment.setText(String.format("%s %s", sourceCurrency, totalAmountDecimalFormat.format(Float.parseFloat(totalPriceAmount) + Float.parseFloat(processingFeeAmount))));

                // The product is stored only after every summary field is filled, and the same
                // object as the list element is kept.
                transferFragment.mProduct = product;

                transferFragment.show(R.id.selected_product_container);

                transferFragment.hide(R.id.products_container);

                transferFragment.show(R.id.proceed_to_checkout);

            }
        });

    }

    @Override
    public int getItemCount() {

        return this.mProductList.size();

    }

}
