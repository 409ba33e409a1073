'use strict';
// Drives AtelierServer's API: status, sign-in, account, model, sign-out and the coach.
let csrf = '';
const $ = id => document.getElementById(id);
const show = text => { $('message').textContent = text || ''; };

async function call(path, body) {
  const options = body === undefined ? {} : {
    method: 'POST',
    headers: { 'Content-Type': 'application/json; charset=utf-8', 'x-atelier-csrf': csrf },
    body: JSON.stringify(body)
  };
  const response = await fetch(path, options);
  const data = await response.json().catch(() => ({}));
  if (!response.ok) throw new Error(data.error || 'La demande n’a pas abouti.');
  return data;
}

function button(text, action) {
  const element = document.createElement('button');
  element.textContent = text;
  element.onclick = action;
  return element;
}

async function refresh() {
  const status = await call('/api/status');
  csrf = status.csrf;
  $('state').textContent = status.connected ? 'Connecté : ' + status.email : 'Aucun compte connecté.';
  $('accounts').textContent = '';
  for (const account of status.accounts) {
    const item = document.createElement('li');
    item.textContent = account.email + (account.active ? ' (actif)' : '') + (account.connected ? '' : ' – déconnecté') + ' ';
    if (!account.active) item.append(button('Choisir', () => act('/api/account', { id: account.id })));
    if (!account.connected) item.append(button('Reconnecter', () => login({ accountId: account.id })));
    $('accounts').append(item);
  }
  $('model').textContent = '';
  for (const model of status.models) $('model').append(new Option(model.display_name, model.id, false, model.id === status.model));
}

async function act(path, body) {
  try {
    show((await call(path, body)).message);
  } catch (error) {
    show(error.message);
  }
  await refresh().catch(error => show(error.message));
}

async function login(body) {
  try {
    location.href = (await call('/api/login/start', body)).url;
  } catch (error) {
    show(error.message);
  }
}

// The photo is scaled down and sent as a JPEG data URL, under the server's 450000 characters.
function jpeg(file) {
  return new Promise((resolve, reject) => {
    const image = new Image();
    image.onload = () => {
      const scale = Math.min(1, 1024 / Math.max(image.width, image.height));
      const canvas = document.createElement('canvas');
      canvas.width = Math.round(image.width * scale);
      canvas.height = Math.round(image.height * scale);
      canvas.getContext('2d').drawImage(image, 0, 0, canvas.width, canvas.height);
      URL.revokeObjectURL(image.src);
      let quality = 0.8;
      let url = canvas.toDataURL('image/jpeg', quality);
      while (url.length > 400000 && quality > 0.3) url = canvas.toDataURL('image/jpeg', quality -= 0.2);
      if (url.length > 400000) reject(new Error('Photo trop lourde.'));
      else resolve(url);
    };
    image.onerror = () => reject(new Error('Photo illisible.'));
    image.src = URL.createObjectURL(file);
  });
}

$('connect').onclick = () => login({});
$('logout').onclick = () => act('/api/logout', {});
$('model').onchange = () => act('/api/model', { model: $('model').value });
$('coach').onsubmit = async event => {
  event.preventDefault();
  const form = event.target;
  const body = { profile: form.profile.value, exercise: form.exercise.value, question: form.question.value };
  show('');
  $('answer').textContent = 'Le professeur prépare sa réponse…';
  try {
    if (form.photo.files[0]) body.image = await jpeg(form.photo.files[0]);
    $('answer').textContent = (await call('/api/coach', body)).text;
  } catch (error) {
    $('answer').textContent = '';
    show(error.message);
  }
};
refresh().catch(error => show(error.message));
